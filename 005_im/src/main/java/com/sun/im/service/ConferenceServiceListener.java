package com.sun.im.service;

/**
 * Hears the invitations to conferences.
 */
public interface ConferenceServiceListener {

    public void onInvite(Conference conference, InviteMessage message);
}
