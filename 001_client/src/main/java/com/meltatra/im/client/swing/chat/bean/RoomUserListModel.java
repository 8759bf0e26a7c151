package com.meltatra.im.client.swing.chat.bean;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * The users of a room with their status: NOT_ENTERED (invited, not there yet), PRESENT,
 * CHATTING (wrote last), TYPING.
 */
public class RoomUserListModel extends AbstractListModel {

    public static final int NOT_ENTERED = 1;
    public static final int PRESENT = 2;
    public static final int CHATTING = 3;
    public static final int TYPING = 4;

    private List _uids = new ArrayList();
    private List _names = new ArrayList();
    private List _status = new ArrayList();

    public int getSize() {
        return _uids.size();
    }

    public Object getElementAt(int i) {
        return _names.get(i);
    }

    public String getUID(int i) {
        return (String) _uids.get(i);
    }

    /**
     * The user's status, 0 when the user is not in the list.
     */
    public int getUserStatus(String uid) {
        int i = _uids.indexOf(uid);
        return (i < 0) ? 0 : ((Integer) _status.get(i)).intValue();
    }

    /**
     * Adds the user, or changes the status of one in the list.
     */
    public void setUser(String uid, String name, int status) {
        int i = _uids.indexOf(uid);
        if (i < 0) {
            _uids.add(uid);
            _names.add(name);
            _status.add(Integer.valueOf(status));
            fireIntervalAdded(this, _uids.size() - 1, _uids.size() - 1);
        } else {
            _status.set(i, Integer.valueOf(status));
            fireContentsChanged(this, i, i);
        }
    }

    /**
     * On the event thread, where the list is drawn.
     */
    public void setUserStatus(final String uid, final int status) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> setUserStatus(uid, status));
            return;
        }
        int i = _uids.indexOf(uid);
        if (i >= 0) {
            setUser(uid, (String) _names.get(i), status);
        }
    }

    public void removeUser(String uid) {
        int i = _uids.indexOf(uid);
        if (i >= 0) {
            _uids.remove(i);
            _names.remove(i);
            _status.remove(i);
            fireIntervalRemoved(this, i, i);
        }
    }

    public String[] getUIDs() {
        return (String[]) _uids.toArray(new String[_uids.size()]);
    }
}
