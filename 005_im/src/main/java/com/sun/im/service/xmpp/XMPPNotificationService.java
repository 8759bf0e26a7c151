/*
 * Builds message stanzas of type normal and sends them. Each sent message gets an id, and any
 * status listener is filed in _sent under that id. On the session's reading thread, handle takes
 * message stanzas. An error stanza goes to the status listener filed under its id. A stanza with a
 * body or subject goes to every listener. Listener calls are queued through the session's fire, so
 * they run in order on its event thread and not on the reading thread.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NotificationService;
import com.sun.im.service.NotificationServiceListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;

/**
 * Messages outside conferences: sent as normal message stanzas; those received, with a body or
 * a subject, go to the listeners.
 */
class XMPPNotificationService implements NotificationService, XMPPSession.PacketHandler {

    private final XMPPSession _s;
    /**
     * Copy-on-write, so that handle can iterate on the reading thread while other threads add
     * listeners.
     */
    private final List _listeners = new CopyOnWriteArrayList();
    /**
     * Maps packet id to status listener, guarded by its own lock. An entry leaves only when an
     * error stanza with that id comes back.
     */
    private final Map _sent = new HashMap();

    XMPPNotificationService(XMPPSession s) {
        _s = s;
    }

    public Message createMessage(String recipient) throws CollaborationException {
        Packet p = _s._sdf.createPacketNode(XMPPSession.MESSAGE);
        p.setType(org.jabberstudio.jso.Message.NORMAL);
        p.setTo(new JID(recipient));
        // A component's stanzas carry the session's own address as sender.
        if (_s._component) p.setFrom(_s._jid);
        return new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) p);
    }

    public void sendMessage(Message message, MessageStatusListener listener) throws CollaborationException {
        Packet p = ((XMPPMessage) message).getPacket();
        // An id the caller already set is kept; otherwise the session counter gives one such as
        // "c7".
        if (p.getID() == null) p.setID(_s.nextId());
        // The listener is filed before the send, so an error answer read at once still finds it.
        if (listener != null) {
            synchronized (_sent) {
                _sent.put(p.getID(), listener);
            }
        }
        _s.send(p);
    }

    public void addNotificationServiceListener(NotificationServiceListener listener) {
        _listeners.add(listener);
    }

    public boolean handle(Packet p) {
        if (!"message".equals(p.getLocalName())) return false;
        // An error stanza is claimed even when no listener waits for its id; the listener is
        // removed, so it hears at most one error.
        if (Packet.ERROR.equals(p.getType())) {
            MessageStatusListener l;
            synchronized (_sent) {
                l = (MessageStatusListener) _sent.remove(p.getID());
            }
            if (l != null) _s.fire(() -> l.onError(p.getID(), new CollaborationException(XMPPSession.condition(p))));
            return true;
        }
        // A message with neither body nor subject is not claimed and stays with the session.
        if (p.getFirstElement("body") == null && p.getFirstElement("subject") == null) return false;
        XMPPMessage m = new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) p);
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            NotificationServiceListener l = (NotificationServiceListener) i.next();
            // Every listener gets the same XMPPMessage instance, queued in the order the listeners
            // were added.
            _s.fire(() -> l.onMessage(m));
        }
        return true;
    }
}
