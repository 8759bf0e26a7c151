package com.sun.im.service;

/**
 * A principal could not be authenticated.
 */
public class AuthenticationException extends CollaborationException {

    public AuthenticationException(String message) {
        super(message);
    }
}
