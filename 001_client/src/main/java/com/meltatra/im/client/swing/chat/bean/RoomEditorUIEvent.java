package com.meltatra.im.client.swing.chat.bean;

import java.util.EventObject;

/**
 * What the chat editor did: 0 send (with the message text), 1 typing stopped, 2 typing
 * started, 3 format changed, 4 focus gained, 5 focus lost, 7 caret moved.
 */
public class RoomEditorUIEvent extends EventObject {

    private int _type;
    private String _text;

    public RoomEditorUIEvent(Object source, int type, String text) {
        super(source);
        _type = type;
        _text = text;
    }

    public int getType() {
        return _type;
    }

    public String getMessageText() {
        return _text;
    }
}
