package com.meltatra.im.server;

/**
 * The group chat service. Rooms are not served by this server yet, so there are none to find.
 */
public class GroupChatHandler extends AbstractHandler {

    public static final String NAMESPACE_USER = "http://jabber.org/protocol/muc#user";

    /**
     * The room with that address, or null.
     */
    GroupChat getGroupChat(String address) throws Exception {
        return null;
    }
}
