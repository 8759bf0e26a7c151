package com.meltatra.im.client.swing.chat.bean;

import java.util.EventObject;

/**
 * What happened in the message pane: 1 it was activated, 2 its selection changed.
 */
public class RoomMsgUIEvent extends EventObject {

    private int _type;

    public RoomMsgUIEvent(Object source, int type) {
        super(source);
        _type = type;
    }

    public int getType() {
        return _type;
    }
}
