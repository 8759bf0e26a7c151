package com.sun.im.service;

/**
 * The server's conference rooms.
 */
public interface ConferenceService {

    /**
     * The room at address (room@service, or a room name on the server's conference service), or
     * null when the service does not show it.
     */
    public Conference getPublicConference(String address) throws CollaborationException;

    /**
     * Creates a public, lasting room of that name, joined with the listener, whose other users
     * have the access given (a Conference access level).
     */
    public Conference setupPublicConference(String name, ConferenceListener listener, int access)
            throws CollaborationException;

    /**
     * Creates a private room that lasts while it has occupants, joined with the listener.
     */
    public Conference setupConference(ConferenceListener listener, int access) throws CollaborationException;

    /**
     * The server's rooms in which this user has at least the access given.
     */
    public Conference[] listConference(int access) throws CollaborationException;

    public void addConferenceServiceListener(ConferenceServiceListener listener);
}
