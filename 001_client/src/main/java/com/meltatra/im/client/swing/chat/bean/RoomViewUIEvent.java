package com.meltatra.im.client.swing.chat.bean;

import java.util.EventObject;

/**
 * What a room view asks of its window: 0 stop blinking, 1 blink, 2 leave the room, 3 its title
 * or participants changed, 5 a side chat with the users, 6 an alert to the users, 7 an
 * invitation or attachment arrived (with the message).
 */
public class RoomViewUIEvent extends EventObject {

    private int _type;
    private String _roomId;
    private String[] _uids;
    private Object _message;

    public RoomViewUIEvent(Object source, int type, String roomId, String[] uids, Object message) {
        super(source);
        _type = type;
        _roomId = roomId;
        _uids = uids;
        _message = message;
    }

    public int getType() {
        return _type;
    }

    public String getRoomId() {
        return _roomId;
    }

    public String[] getUIDs() {
        return _uids;
    }

    public Object getMessage() {
        return _message;
    }
}
