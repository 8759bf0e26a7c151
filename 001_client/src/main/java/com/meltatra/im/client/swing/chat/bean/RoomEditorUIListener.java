package com.meltatra.im.client.swing.chat.bean;

/**
 * Hears the chat editor (RoomEditorUIEvent).
 */
public interface RoomEditorUIListener {

    public void newRoomEditorEvent(RoomEditorUIEvent event);
}
