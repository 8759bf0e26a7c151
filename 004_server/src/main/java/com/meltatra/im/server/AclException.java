package com.meltatra.im.server;

/**
 * An access control list may not be read or changed by the user asking.
 */
public class AclException extends Exception {
    public AclException(String message) {
        super(message);
    }
}
