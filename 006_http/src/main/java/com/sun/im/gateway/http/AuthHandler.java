package com.sun.im.gateway.http;

import java.security.AccessControlException;

import org.w3c.dom.Element;

/**
 * Takes the requests of a client and the server's answers while the client logs in.
 */
public interface AuthHandler {

    /**
     * Handles a request (the httpbind body) of a client that has not logged in yet; true when
     * the request itself completed the login.
     */
    public boolean handleRequest(Element request, ContentHandler contentHandler,
        ErrorHandler errorHandler)
        throws AccessControlException, RequestProcessException;

    /**
     * Passes a packet of the server to the client; true once the login is done. A failed login
     * throws AccessControlException.
     */
    public boolean handleResponse(ServerResponse response,
        ContentHandler contentHandler, ErrorHandler errorHandler)
        throws AccessControlException;

    public void setSession(HTTPBindSession session);
}
