package com.sun.im.service;

/**
 * Hears the answers to invitations sent.
 */
public interface InviteMessageStatusListener {

    /**
     * An invitee answered with a message (a decline with its reason).
     */
    public void onRsvp(String destination, Message message, boolean accepted);

    /**
     * An invitee answered by joining the conference.
     */
    public void onRsvp(String destination, boolean accepted);
}
