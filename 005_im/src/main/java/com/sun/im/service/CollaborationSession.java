package com.sun.im.service;

/**
 * A logged-in connection to the collaboration server and the services it offers.
 */
public interface CollaborationSession {

    public CollaborationPrincipal getPrincipal() throws CollaborationException;

    public PersonalStoreService getPersonalStoreService() throws CollaborationException;

    public ConferenceService getConferenceService() throws CollaborationException;

    public PresenceService getPresenceService() throws CollaborationException;

    public NotificationService getNotificationService() throws CollaborationException;

    public MediaService getMediaService() throws CollaborationException;

    /**
     * The priority of this session's presence among the user's sessions; it goes out with the
     * presence now published and the next.
     */
    public void setPriority(int priority) throws CollaborationException;

    /**
     * True when the stream to the server went through StartTLS.
     */
    public boolean usingTLS();

    public void logout();
}
