/*
 * Maps the rooms of the server's multi-user chat service to one conference object per bare room
 * address, kept in _rooms under this object's lock. Room names become addresses through address(),
 * which appends the service address found once by service discovery and cached in _service.
 * Lookup, setup, listing and invitations all obtain rooms through conference(), so every caller
 * for one address shares one object. handle() turns incoming invitations into onInvite events for
 * each listener and passes other packets to the room they come from, but only if that room is
 * already known.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.ConferenceServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * Conferences are the rooms of the server's conference service (http://jabber.org/protocol/muc),
 * found through service discovery (category conference).
 */
class XMPPConferenceService implements ConferenceService, XMPPSession.PacketHandler {

    static final String NS_MUC = "http://jabber.org/protocol/muc";
    static final String NS_USER = NS_MUC + "#user";
    static final String NS_OWNER = NS_MUC + "#owner";

    final XMPPSession _s;
    /**
     * Bare room address to its conference object; all reads and writes happen under this object's
     * lock.
     */
    private final Map _rooms = new HashMap();
    /**
     * Iteration in handle() works on a snapshot, so listeners added meanwhile do not break the
     * loop.
     */
    private final List _listeners = new CopyOnWriteArrayList();
    private String _service;

    XMPPConferenceService(XMPPSession s) {
        _s = s;
    }

    /** The service's address, found once (outside the lock: the reading thread takes it). */
    String service() throws CollaborationException {
        String service;
        synchronized (this) {
            service = _service;
        }
        // When the lookup finds nothing, the exception below is thrown and nothing is cached, so
        // the next call looks again.
        if (service == null) service = _s.findService("conference", null);
        if (service == null) throw new CollaborationException("the server has no conference service");
        synchronized (this) {
            _service = service;
        }
        return service;
    }

    /** The room's address: a name without '@' is a room of the server's service. */
    private String address(String name) throws CollaborationException {
        // "chat" becomes chat@ plus the service address, while "room@host/nick" is cut to
        // room@host; a name containing '@' never triggers a service lookup.
        return new JID((name.indexOf('@') < 0) ? name + "@" + service() : name).toBareJID().toString();
    }

    /** The one conference object of the address. */
    synchronized XMPPConference conference(String address) {
        // Looking up and storing under one lock gives concurrent callers for the same address the
        // same object.
        XMPPConference c = (XMPPConference) _rooms.get(address);
        if (c == null) {
            c = new XMPPConference(this, address);
            _rooms.put(address, c);
        }
        return c;
    }

    public Conference getPublicConference(String address) throws CollaborationException {
        String a = address(address);
        Packet info = _s.get(a, XMPPSession.NS_DISCO_INFO);
        // An error answer to the disco#info query means no such room, and nothing is added to
        // _rooms.
        if (Packet.ERROR.equals(info.getType())) return null;
        XMPPConference c = conference(a);
        c.info(info);
        return c;
    }

    public Conference setupPublicConference(String name, ConferenceListener listener, int access)
            throws CollaborationException {
        XMPPConference c = conference(address(name));
        c.create(listener, true, access);
        return c;
    }

    public Conference setupConference(ConferenceListener listener, int access) throws CollaborationException {
        // The name has no '@', so it lands on the server's service; with id 7 and a clock of 1295
        // it reads private-7-zz.
        XMPPConference c = conference(address("private-" + _s.nextId() + "-" + Long.toString(System.nanoTime(), 36)));
        c.create(listener, false, access);
        return c;
    }

    /**
     * Every room for access below MANAGE; for MANAGE, those whose configuration this user may
     * read, that is, those it owns.
     */
    public Conference[] listConference(int access) throws CollaborationException {
        List rooms = new ArrayList();
        // Each item of the service's disco#items answer is one room.
        StreamElement q = _s.get(service(), XMPPSession.NS_DISCO_ITEMS).getFirstElement("query", XMPPSession.NS_DISCO_ITEMS);
        for (Iterator i = XMPPSession.children(q, "item").iterator(); i.hasNext();) {
            StreamElement item = (StreamElement) i.next();
            // Listed rooms are registered in _rooms, so handle() routes their later packets to
            // these same objects.
            XMPPConference c = conference(new JID(item.getAttributeValue("jid")).toBareJID().toString());
            // For MANAGE, a room whose owner form comes back null is left out.
            if (access >= Conference.MANAGE && c.ownerForm() == null) continue;
            // An existing display name is kept; the item's name only fills in a missing one.
            if (c.getDisplayName() == null) c.setDisplayName(item.getAttributeValue("name"));
            rooms.add(c);
        }
        return (Conference[]) rooms.toArray(new Conference[rooms.size()]);
    }

    public void addConferenceServiceListener(ConferenceServiceListener listener) {
        _listeners.add(listener);
    }

    /** Invitations, and the packets of the rooms known. */
    public boolean handle(Packet p) {
        if (p.getFrom() == null) return false;
        String room = XMPPSession.bare(p.getFrom());
        StreamElement x = p.getFirstElement("x", NS_USER);
        // Only a message with an invite inside the muc#user x counts; a presence carrying the same
        // x falls through to routing below.
        StreamElement invite = (x == null || !"message".equals(p.getLocalName())) ? null : x.getFirstElement("invite");
        if (invite != null) {
            // An invitation registers the room, so its later packets reach it.
            XMPPConference c = conference(room);
            StreamElement reason = invite.getFirstElement("reason");
            // The inviter is the bare form of the invite's from attribute; a missing reason
            // becomes the empty string.
            XMPPConference.Invitation m = c.new Invitation(XMPPSession.bare(new JID(invite.getAttributeValue("from"))),
                    (reason == null) ? "" : reason.normalizeText());
            // the content type of the invitation's text, as the inviter gave it
            m.setHeader(XMPPMessage.CONTENT_TYPE, new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) p).getHeader(XMPPMessage.CONTENT_TYPE));
            for (Iterator i = _listeners.iterator(); i.hasNext();) {
                ConferenceServiceListener l = (ConferenceServiceListener) i.next();
                _s.fire(() -> l.onInvite(c, m));
            }
            // The invitation is consumed even when no listener is registered.
            return true;
        }
        XMPPConference c;
        synchronized (this) {
            c = (XMPPConference) _rooms.get(room);
        }
        // Packets from rooms not in _rooms return false.
        return c != null && c.handle(p);
    }
}
