/*
 * Wraps a room's participant list bean and forwards user additions and status changes to its
 * model. It also installs the room view as the list's mouse listener, and close removes it again.
 */
package com.meltatra.im.client.swing.chat.bean;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The participant part of a room view (RoomUserListBean); a click in it tells the room view
 * about the selection.
 */
public class RoomUserListContainer extends JPanel {

    private RoomUserListBean _bean = new RoomUserListBean();
    private RoomView _view;

    public RoomUserListContainer(RoomView rv) {
        super(new BorderLayout());
        _view = rv;
        add(_bean, BorderLayout.CENTER);
        // The room view itself receives the list's clicks; close detaches the same object.
        _bean.getList().addMouseListener(rv);
    }

    public RoomUserListBean getBean() {
        return _bean;
    }

    public void addRoomUser(String uid, String name) {
        _bean.addRoomUser(uid, name);
    }

    public void addRoomUserNotEntered(String uid, String name) {
        _bean.addRoomUserNotEntered(uid, name);
    }

    public void setUserStatusChatting(String uid) {
        _bean.getModel().setUserStatus(uid, RoomUserListModel.CHATTING);
    }

    public void setUserStatusTypingOn(String uid) {
        _bean.getModel().setUserStatus(uid, RoomUserListModel.TYPING);
    }

    public void setUserStatusTypingOff(String uid) {
        // Typing off returns the user to PRESENT, not CHATTING. Like the other setters, it changes
        // only users already in the list.
        _bean.getModel().setUserStatus(uid, RoomUserListModel.PRESENT);
    }

    public void close() {
        _bean.getList().removeMouseListener(_view);
    }
}
