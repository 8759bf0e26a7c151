/*
 * Publishes the user's own presence, sends subscription requests and answers, and passes presence
 * read from others to the listeners. The last status and note published are kept, so that
 * setPriority can send them again with a new priority. Incoming presence is kept per resource in
 * _resources. What a listener sees for a user is the most available presence among that user's
 * resources, worked out in shown. Listener calls go through the session's event thread.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;

/**
 * Presence stanzas: OPEN is plain available presence, AWAY show away, BUSY show dnd, CLOSED
 * unavailable; the note is the status text.
 */
class XMPPPresenceService implements PresenceService, XMPPSession.PacketHandler {

    private final XMPPSession _s;
    private final List _listeners = new CopyOnWriteArrayList();
    /**
     * The last status and note published; setPriority sends them again.
     */
    private String _status;
    private String _note;
    /**
     * Goes with every presence except CLOSED; it is 0 until setPriority is called.
     */
    private int _priority;
    /** Each watched user's available resources: bare JID to full JID to {status, note}. */
    private final Map _resources = new HashMap();
    /**
     * A lower index means more available, so OPEN ranks above AWAY, AWAY above BUSY and BUSY above
     * CLOSED.
     */
    private static final List RANK = Arrays.asList(OPEN, AWAY, BUSY, CLOSED);

    XMPPPresenceService(XMPPSession s) {
        _s = s;
    }

    /**
     * Synchronized with setPriority, so a republish cannot interleave with a new publish.
     */
    public synchronized void publish(String status, String note) throws CollaborationException {
        Packet p = _s._sdf.createPacketNode(XMPPSession.PRESENCE);
        if (CLOSED.equals(status)) {
            p.setType(Presence.UNAVAILABLE);
        } else {
            String show = AWAY.equals(status) ? "away" : BUSY.equals(status) ? "dnd" : null;
            if (show != null) _s.element(p, "show", null).addText(show);
            _s.element(p, "priority", null).addText(Integer.toString(_priority));
        }
        if (note != null) _s.element(p, "status", null).addText(note);
        _s.send(p);
        // Kept only after the send succeeds; a failed send leaves the previous state.
        _status = status;
        _note = note;
    }

    /** Keeps the priority; presence already published goes out again with it. */
    synchronized void setPriority(int priority) throws CollaborationException {
        _priority = priority;
        // Presence that is CLOSED, or that was never published, is not sent again.
        if (_status != null && !CLOSED.equals(_status)) publish(_status, _note);
    }

    public void subscribe(String uid) throws CollaborationException {
        send(uid, Presence.SUBSCRIBE);
    }

    public void authorize(String uid, boolean accept) throws CollaborationException {
        send(uid, accept ? Presence.SUBSCRIBED : Presence.UNSUBSCRIBED);
    }

    private void send(String uid, Packet.Type type) throws CollaborationException {
        Packet p = _s._sdf.createPacketNode(XMPPSession.PRESENCE);
        p.setType(type);
        p.setTo(new JID(uid));
        _s.send(p);
    }

    public void addPresenceServiceListener(PresenceServiceListener listener) {
        _listeners.add(listener);
    }

    public boolean handle(Packet p) {
        if (!"presence".equals(p.getLocalName()) || p.getFrom() == null) return false;
        Packet.Type type = p.getType();
        String uid = XMPPSession.bare(p.getFrom());
        String status;
        // A subscription request is marked by a null status and reported through
        // onSubscribeRequest.
        if (Presence.SUBSCRIBE.equals(type)) {
            status = null;
        } else if (type == null) {
            StreamElement show = p.getFirstElement("show");
            String s = (show == null) ? "" : show.normalizeTrimText();
            // The show value xa counts as AWAY; no show, or any value other than away, xa or dnd,
            // counts as OPEN.
            status = s.equals("away") || s.equals("xa") ? AWAY : s.equals("dnd") ? BUSY : OPEN;
        } else if (Presence.UNAVAILABLE.equals(type)) {
            status = CLOSED;
        } else {
            // Other presence types are claimed but not reported.
            return true;
        }
        StreamElement text = p.getFirstElement("status");
        String[] own = {status, (text == null) ? null : text.normalizeText()};
        // Subscription requests bypass the resource table.
        String[] shown = (status == null) ? own : shown(uid, p.getFrom(), own);
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            PresenceServiceListener l = (PresenceServiceListener) i.next();
            _s.fire(() -> {
                if (status == null) l.onSubscribeRequest(uid);
                else l.onPresence(uid, shown[0], shown[1]);
            });
        }
        return true;
    }

    /**
     * Keeps the presence of the resource from; the user shows the most available of its
     * resources' presences, CLOSED once none is left (an unavailable from the bare JID: none is).
     */
    private String[] shown(String uid, JID from, String[] presence) {
        synchronized (_resources) {
            Map r = (Map) _resources.computeIfAbsent(uid, k -> new HashMap());
            if (!CLOSED.equals(presence[0])) r.put(from.toString(), presence);
            else if (from.hasResource()) r.remove(from.toString());
            else r.clear();
            for (Iterator i = r.values().iterator(); i.hasNext();) {
                String[] e = (String[]) i.next();
                // Example: resource home is OPEN and work is BUSY, and then home goes unavailable.
                // The table keeps only work, CLOSED (index 3) loses to BUSY (index 1), and BUSY is
                // shown with work's note. Ties keep the incoming presence.
                if (RANK.indexOf(e[0]) < RANK.indexOf(presence[0])) presence = e;
            }
            return presence;
        }
    }
}
