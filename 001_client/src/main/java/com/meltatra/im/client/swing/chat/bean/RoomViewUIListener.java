package com.meltatra.im.client.swing.chat.bean;

/**
 * Hears a room view (RoomViewUIEvent).
 */
public interface RoomViewUIListener {

    public void newRoomViewEvent(RoomViewUIEvent event);
}
