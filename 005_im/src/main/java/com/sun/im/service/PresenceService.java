package com.sun.im.service;

/**
 * The user's own presence, and that of the contacts the user watches.
 */
public interface PresenceService {

    public static final String OPEN = "OPEN";
    public static final String AWAY = "AWAY";
    public static final String BUSY = "BUSY";
    public static final String CLOSED = "CLOSED";

    /**
     * Publishes status (OPEN, AWAY, BUSY or CLOSED) with a note, which may be null.
     */
    public void publish(String status, String note) throws CollaborationException;

    /**
     * Asks uid for the right to watch its presence.
     */
    public void subscribe(String uid) throws CollaborationException;

    /**
     * Answers a request of uid to watch this user's presence.
     */
    public void authorize(String uid, boolean accept) throws CollaborationException;

    public void addPresenceServiceListener(PresenceServiceListener listener);
}
