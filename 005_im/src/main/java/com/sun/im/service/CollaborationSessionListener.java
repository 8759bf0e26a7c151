package com.sun.im.service;

/**
 * Hears what happens to a session as a whole.
 */
public interface CollaborationSessionListener {

    /**
     * The connection to the server was lost (not after logout).
     */
    public void onError(CollaborationException e);
}
