package com.sun.im.service;

/**
 * One entry of a conference event: the user it concerns and the status, a number as text: 9
 * typing, 10 typing stopped, 11 left, 12 joined, 20 access changed, 30 room closed, 32
 * moderation on, 33 moderation off, 99 present.
 */
public class ConferenceEventTuple {

    public String destination;
    public String status;

    public ConferenceEventTuple(String destination) {
        this.destination = destination;
    }
}
