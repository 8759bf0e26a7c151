package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The presence of the users the current user watches, as the session hears it, and the
 * current user's own status. The session's presence service calls it (Manager.initSession);
 * it hands what it hears on to its listeners.
 */
public class UserStatusManager extends Manager implements PresenceServiceListener {

    private static Map _status = new HashMap();
    private static Map _notes = new HashMap();
    private static List _listeners = new CopyOnWriteArrayList();
    private static String _localStatus = PresenceService.CLOSED;
    private static String _localNote = null;

    public static void addPresenceListener(PresenceServiceListener l) {
        _listeners.add(l);
    }

    public static void removePresenceListener(PresenceServiceListener l) {
        _listeners.remove(l);
    }

    /**
     * The watched users whose status is not CLOSED.
     */
    public static synchronized String[] getOnlineWatchedUsers() {
        List l = new ArrayList();
        for (Iterator i = _status.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (!PresenceService.CLOSED.equals(e.getValue())) {
                l.add(e.getKey());
            }
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    /**
     * The status of uid (a PresenceService constant), CLOSED when nothing was heard.
     */
    public static synchronized String getStatus(String uid) {
        String s = (String) _status.get(uid);
        return (s == null) ? PresenceService.CLOSED : s;
    }

    public static synchronized String getNote(String uid) {
        return (String) _notes.get(uid);
    }

    public static synchronized void clear() {
        _status.clear();
        _notes.clear();
    }

    /**
     * Publishes the current user's status with a note, which may be null.
     */
    public static void publish(String status, String note) throws CollaborationException {
        _presenceSession.publish(status, note);
        synchronized (UserStatusManager.class) {
            _localStatus = status;
            _localNote = note;
        }
    }

    public static synchronized String getLocalStatus() {
        return _localStatus;
    }

    public static synchronized String getLocalNote() {
        return _localNote;
    }

    /**
     * Answers uid's request to watch the current user.
     */
    public static void authorize(String uid, boolean accept) throws CollaborationException {
        _presenceSession.authorize(uid, accept);
    }

    public void onPresence(String uid, String status, String note) {
        synchronized (UserStatusManager.class) {
            _status.put(uid, status);
            _notes.put(uid, note);
        }
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            ((PresenceServiceListener) i.next()).onPresence(uid, status, note);
        }
    }

    public void onSubscribeRequest(String uid) {
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            ((PresenceServiceListener) i.next()).onSubscribeRequest(uid);
        }
    }
}
