package com.meltatra.im.server;

import com.sun.im.provider.AccessControlList;

import org.jabberstudio.jso.JID;

/**
 * A group chat room.
 */
public interface GroupChat {

    /**
     * The access control list of the room.
     */
    public AccessControlList getAccessControlList();

    /**
     * The room JID under which the given occupant is present (room@service/nick).
     */
    public JID getInRoomJID(JID occupant);
}
