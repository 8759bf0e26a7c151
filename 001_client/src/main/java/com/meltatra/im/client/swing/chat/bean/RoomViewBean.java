package com.meltatra.im.client.swing.chat.bean;

/**
 * A pane of a room view that can be printed and shown as HTML source.
 */
public interface RoomViewBean {

    public void print();

    public void viewSource();
}
