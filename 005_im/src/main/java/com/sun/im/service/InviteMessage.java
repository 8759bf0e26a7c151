package com.sun.im.service;

/**
 * An invitation into a conference: its originator invites its recipients.
 */
public interface InviteMessage extends Message {

    /**
     * Answers the invitation. Accepting is completed by joining the conference; declining tells
     * the originator.
     */
    public void rsvp(boolean accept) throws CollaborationException;
}
