package com.sun.im.service;

/**
 * Hears what became of a message sent.
 */
public interface MessageStatusListener {

    /**
     * The server returned the message as undeliverable.
     */
    public void onError(String messageId, CollaborationException e);
}
