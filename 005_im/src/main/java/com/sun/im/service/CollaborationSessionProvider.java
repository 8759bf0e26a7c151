package com.sun.im.service;

/**
 * Makes the sessions of one kind (a user's, a component's) and registers new users.
 */
public interface CollaborationSessionProvider {

    /**
     * What the sessions made afterwards answer to service discovery.
     */
    public void setApplicationInfo(ApplicationInfo info);

    /**
     * The proxy that the sessions made afterwards, and registration, connect through (null:
     * none): an HTTP proxy tunnels a connection to the server with CONNECT and carries the
     * requests to an HTTP-binding gateway; a SOCKS proxy carries either.
     */
    public void setProxy(java.net.Proxy proxy);

    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException;

    /**
     * Registers a new account at the server at serviceUrl: the listener fills in the fields the
     * server asks for and hears the outcome.
     */
    public void register(String serviceUrl, SecureRegistrationListener listener) throws CollaborationException;
}
