package com.sun.im.service;

/**
 * Messages to and from users outside conferences: alerts, and notifications such as calendar
 * reminders.
 */
public interface NotificationService {

    /**
     * A new message to recipient, to be filled in and sent.
     */
    public Message createMessage(String recipient) throws CollaborationException;

    /**
     * Sends the message; the listener, which may be null, hears when it bounces.
     */
    public void sendMessage(Message message, MessageStatusListener listener) throws CollaborationException;

    public void addNotificationServiceListener(NotificationServiceListener listener);
}
