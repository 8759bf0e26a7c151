package com.sun.im.service;

/**
 * A collaboration service request failed.
 */
public class CollaborationException extends Exception {

    public CollaborationException(String message) {
        super(message);
    }
}
