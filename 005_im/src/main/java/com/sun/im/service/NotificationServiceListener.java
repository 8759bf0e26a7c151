package com.sun.im.service;

/**
 * Hears the messages that reach the session outside conferences.
 */
public interface NotificationServiceListener {

    public void onMessage(Message message);
}
