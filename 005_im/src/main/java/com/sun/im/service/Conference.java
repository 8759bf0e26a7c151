package com.sun.im.service;

import java.util.Collection;

/**
 * A conference room. Access levels, each holding the ones below it: NONE, READ (listen), WRITE
 * (speak), INVITE, MANAGE.
 */
public interface Conference {

    public static final int NONE = 0;
    public static final int READ = 2;
    public static final int WRITE = 4;
    public static final int INVITE = 8;
    public static final int MANAGE = 16;

    public String getDestination();

    public String getDisplayName();

    public void setDisplayName(String name);

    /**
     * Stores the display name given in the room's configuration (its owner only).
     */
    public void save() throws CollaborationException;

    public boolean isPublic();

    /**
     * A value of the room's configuration (e.g. muc#roomconfig_changesubject), or null when it
     * has none or cannot be read.
     */
    public String getProperty(String name);

    /**
     * This user's access level in the room.
     */
    public int getAccessLevel();

    /**
     * The addresses of the room's occupants.
     */
    public Collection getParticipants() throws CollaborationException;

    /**
     * Enters the room (if not in it yet) and adds the listener; in a room entered already (as
     * its setup enters it) the listener takes the place of those given before.
     */
    public void join(ConferenceListener listener) throws CollaborationException;

    public void leave();

    /**
     * Destroys the room (its owner only).
     */
    public void close() throws CollaborationException;

    /**
     * Turns moderation on or off: while it is on, users who may not speak submit their messages
     * to the moderators.
     */
    public void moderate(boolean on) throws CollaborationException;

    /**
     * A new message to the room.
     */
    public Message createMessage() throws CollaborationException;

    /**
     * Sends the message to everyone in the room.
     */
    public void addMessage(Message message) throws CollaborationException;

    /**
     * Moderation of a message: 32 submits it to the moderators; a moderator answers with 34
     * (pending), 36 (approved: it goes to the room), 38 (modified and approved) or 40 (rejected),
     * with a reason that the submitter sees.
     */
    public void sendModeratedMessage(Message message, int status, String reason) throws CollaborationException;

    /**
     * Invites the users (addresses) into the room with the message's text; the listener hears
     * the answers.
     */
    public void invite(String[] recipients, Message message, InviteMessageStatusListener listener)
            throws CollaborationException;

    /**
     * Tells the room that this user started or stopped typing.
     */
    public void setTyping(boolean typing) throws CollaborationException;
}
