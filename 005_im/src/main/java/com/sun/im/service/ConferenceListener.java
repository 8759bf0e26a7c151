package com.sun.im.service;

/**
 * Hears what happens in a conference the session joined.
 */
public interface ConferenceListener {

    public void onMessageAdded(Message message);

    /**
     * A message a moderator approved; its originator is its author.
     */
    public void onModeratedMessageAdded(Message message);

    /**
     * A moderated message changed status (see Conference.sendModeratedMessage): 32 when one is
     * submitted to this moderator, the moderator's answer otherwise.
     */
    public void onModeratedMessageStatus(Message message, int status, String reason);

    /**
     * An event string, read with ConferenceEventHelper.
     */
    public void onEvent(String event);

    public void onError(CollaborationException e);
}
