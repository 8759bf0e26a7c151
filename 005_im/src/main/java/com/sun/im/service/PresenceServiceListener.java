package com.sun.im.service;

/**
 * Hears the presence of watched users and the requests to watch this user.
 */
public interface PresenceServiceListener {

    /**
     * uid (a bare address) changed to status (a PresenceService constant) with note.
     */
    public void onPresence(String uid, String status, String note);

    public void onSubscribeRequest(String uid);
}
