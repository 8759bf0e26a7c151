package com.sun.im.service;

/**
 * A SASL mechanism provider failed.
 */
public class SASLProviderException extends CollaborationException {

    public SASLProviderException(String message) {
        super(message);
    }
}
