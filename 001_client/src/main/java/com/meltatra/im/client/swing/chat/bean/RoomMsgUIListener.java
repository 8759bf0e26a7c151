package com.meltatra.im.client.swing.chat.bean;

/**
 * Hears the message pane of a room view (RoomMsgUIEvent).
 */
public interface RoomMsgUIListener {

    public void newRoomMsgEvent(RoomMsgUIEvent event);
}
