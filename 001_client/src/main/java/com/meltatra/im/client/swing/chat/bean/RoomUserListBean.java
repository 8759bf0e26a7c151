package com.meltatra.im.client.swing.chat.bean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The participant list of a room: present users plain, users not there yet in grey, the
 * typing user in italics, the one who wrote last in bold.
 */
public class RoomUserListBean extends JPanel {

    private RoomUserListModel _model = new RoomUserListModel();
    private JList _list = new JList(_model);

    public RoomUserListBean() {
        super(new BorderLayout());
        _list.setName("participants");
        _list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(list, value, index, sel, focus);
                int status = _model.getUserStatus(_model.getUID(index));
                setEnabled(status != RoomUserListModel.NOT_ENTERED);
                setFont(getFont().deriveFont(status == RoomUserListModel.TYPING ? Font.ITALIC
                        : status == RoomUserListModel.CHATTING ? Font.BOLD : Font.PLAIN));
                return this;
            }
        });
        add(new JScrollPane(_list), BorderLayout.CENTER);
    }

    JList getList() {
        return _list;
    }

    public RoomUserListModel getModel() {
        return _model;
    }

    /**
     * The users in the list, there or not yet.
     */
    public String[] getUserList() {
        return _model.getUIDs();
    }

    public void addRoomUser(String uid, String name) {
        _model.setUser(uid, name, RoomUserListModel.PRESENT);
    }

    /**
     * Adds the user as not there yet; a user in the list keeps its status.
     */
    public void addRoomUserNotEntered(String uid, String name) {
        if (_model.getUserStatus(uid) == 0) {
            _model.setUser(uid, name, RoomUserListModel.NOT_ENTERED);
        }
    }

    public boolean isRoomUser(String uid) {
        return _model.getUserStatus(uid) != 0;
    }

    /**
     * @param keepNotEntered keep the user in the list as not there
     */
    public void removeRoomUser(String uid, boolean keepNotEntered) {
        if (keepNotEntered) {
            _model.setUserStatus(uid, RoomUserListModel.NOT_ENTERED);
        } else {
            _model.removeUser(uid);
        }
    }

    public boolean usersHaveBeenSelected() {
        return !_list.isSelectionEmpty();
    }

    public String[] getSelectedUIDs() {
        int[] idx = _list.getSelectedIndices();
        String[] uids = new String[idx.length];
        for (int i = 0; i < idx.length; i++) {
            uids[i] = _model.getUID(idx[i]);
        }
        return uids;
    }
}
