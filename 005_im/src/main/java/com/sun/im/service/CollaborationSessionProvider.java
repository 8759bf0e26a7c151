package com.sun.im.service;

/**
 * Makes the sessions of one kind (a user's, a component's) and registers new users.
 */
public interface CollaborationSessionProvider {

    /**
     * What the sessions made afterwards answer to service discovery.
     */
    public void setApplicationInfo(ApplicationInfo info);

    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException;

    /**
     * Registers a new account at the server at serviceUrl: the listener fills in the fields the
     * server asks for and hears the outcome.
     */
    public void register(String serviceUrl, SecureRegistrationListener listener) throws CollaborationException;
}
