package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;

/**
 * A room of the conference service. The session enters it with its bare address as nickname,
 * keeps its occupants from their presence, and turns what the room sends into listener calls:
 * messages, and events (ConferenceEventTuple) for joins, leaves, role changes, typing (chat
 * states), moderation and the room's end. A moderated message is a private message to each
 * moderator, and the moderator's answer one to its author, with the headers
 * moderation-status, moderation-reason and room; an approved one goes to the room with the
 * header originator.
 */
class XMPPConference implements Conference {

    /**
     * Header names that sendModeratedMessage writes and message() reads back to sort what arrives.
     */
    static final String MODERATION_STATUS = "moderation-status";
    static final String MODERATION_REASON = "moderation-reason";
    static final String ORIGINATOR = "originator";
    static final String NS_CHATSTATES = "http://jabber.org/protocol/chatstates";
    private static final String NS_DATA = "jabber:x:data";
    /**
     * The muc#user x element, which carries status codes, the occupant item and declines; it is
     * stripped from moderated copies.
     */
    private static final NSI MUC_USER = new NSI("x", XMPPConferenceService.NS_USER);
    /**
     * Event statuses, written as decimal strings into the event tuple; they are a separate number
     * space from the moderation statuses below, although MODERATION_ON and SUBMITTED share the
     * value 32.
     */
    private static final int TYPING = 9, TYPING_STOPPED = 10, LEFT = 11, JOINED = 12, ACCESS_CHANGED = 20,
            CLOSED = 30, MODERATION_ON = 32, MODERATION_OFF = 33, PRESENT = 99;
    /**
     * Moderation statuses, compared with the status argument and the moderation-status header.
     */
    private static final int SUBMITTED = 32, APPROVED = 36, MODIFIED = 38;

    /** An occupant: its address, role and affiliation. */
    private static class Occupant {
        /**
         * uid is the occupant's bare address when the room reveals it, otherwise its nickname.
         */
        final String uid, role, affiliation;

        Occupant(String uid, String role, String affiliation) {
            this.uid = uid;
            this.role = role;
            this.affiliation = affiliation;
        }
    }

    private final XMPPConferenceService _service;
    private final XMPPSession _s;
    private final String _address;
    /**
     * Copy-on-write, so listeners can be iterated without holding the lock while other threads add
     * or clear them.
     */
    private final List _listeners = new CopyOnWriteArrayList();
    /**
     * Keyed by nickname and kept in arrival order, which is the order getParticipants returns.
     */
    private final Map _occupants = new LinkedHashMap();
    /**
     * Bare address of each invitee, mapped to the listener that waits for its answer; an entry is
     * removed once presence or a decline from that address arrives.
     */
    private final Map _invitees = new HashMap();
    private String _displayName;
    private boolean _public;
    private boolean _moderated;
    /**
     * _joined, _created and _joinError are set by presence() on the reading thread while join()
     * waits on this object's monitor.
     */
    private boolean _joined;
    private boolean _created;
    private String _joinError;
    /**
     * This session's nickname in the room, which is its principal's UID.
     */
    private String _nick;

    XMPPConference(XMPPConferenceService service, String address) {
        _service = service;
        _s = service._s;
        _address = address;
    }

    public String getDestination() {
        return _address;
    }

    public synchronized String getDisplayName() {
        return _displayName;
    }

    public synchronized void setDisplayName(String name) {
        _displayName = name;
    }

    public synchronized boolean isPublic() {
        return _public;
    }

    // the room's settings

    /** Reads the room's disco#info: name, public or hidden, moderated; returns its form's values. */
    Map info(Packet answer) {
        // Besides returning the form values, it refreshes the cached display name, which is kept
        // if the identity has no name, and the public flag, which is recomputed from the
        // muc_public feature on every call.
        Map values = new HashMap();
        StreamElement q = answer.getFirstElement("query", XMPPSession.NS_DISCO_INFO);
        Set features = new HashSet();
        for (Iterator i = XMPPSession.children(q, "feature").iterator(); i.hasNext();) {
            features.add(((StreamElement) i.next()).getAttributeValue("var"));
        }
        StreamElement identity = (q == null) ? null : q.getFirstElement("identity");
        synchronized (this) {
            if (identity != null && identity.getAttributeValue("name") != null) _displayName = identity.getAttributeValue("name");
            _public = features.contains("muc_public");
        }
        fields(q == null ? null : q.getFirstElement("x", NS_DATA), values);
        return values;
    }

    private Map info() throws CollaborationException {
        return info(_s.request(iq(InfoQuery.GET, XMPPSession.NS_DISCO_INFO)));
    }

    /** Adds the first value of each field of the form to values. */
    private static void fields(StreamElement form, Map values) {
        for (Iterator i = XMPPSession.children(form, "field").iterator(); i.hasNext();) {
            StreamElement f = (StreamElement) i.next();
            StreamElement v = f.getFirstElement("value");
            // Fields without a var are skipped, a field without a value maps to null, and a field
            // with several values keeps only its first.
            if (f.getAttributeValue("var") != null) values.put(f.getAttributeValue("var"), (v == null) ? null : v.normalizeText());
        }
    }

    /** The room's configuration form, or null when this user may not read it (is not its owner). */
    StreamElement ownerForm() throws CollaborationException {
        Packet answer = _s.query(iq(InfoQuery.GET, XMPPConferenceService.NS_OWNER));
        // The answer comes from query, and the code checks its error type here, so a refusal gives
        // null instead of an exception.
        if (Packet.ERROR.equals(answer.getType())) return null;
        return answer.getFirstElement("query", XMPPConferenceService.NS_OWNER).getFirstElement("x", NS_DATA);
    }

    /** Submits the configuration form with the values given changed. */
    private void configure(Map values) throws CollaborationException {
        StreamElement form = ownerForm();
        if (form == null) throw new CollaborationException("only the owner configures " + _address);
        Packet set = iq(InfoQuery.SET, XMPPConferenceService.NS_OWNER);
        StreamElement x = _s.element(set.getFirstElement("query", XMPPConferenceService.NS_OWNER), "x", NS_DATA);
        x.setAttributeValue("type", "submit");
        // Entries are removed from this copy as form fields use them, and what is left is appended
        // after the form's own fields.
        Map rest = new LinkedHashMap(values);
        for (Iterator i = form.listElements("field").iterator(); i.hasNext();) {
            StreamElement f = (StreamElement) i.next();
            String var = f.getAttributeValue("var");
            if (var == null) continue;
            StreamElement field = _s.element(x, "field", null);
            field.setAttributeValue("var", var);
            // A given value replaces all the field's current values with one value; every other
            // field is copied unchanged, so the submit keeps the rest of the configuration. For
            // example, save() with the name Team submits every field as it is except
            // muc#roomconfig_roomname.
            if (rest.containsKey(var)) {
                _s.element(field, "value", null).addText((String) rest.remove(var));
            } else {
                for (Iterator v = f.listElements("value").iterator(); v.hasNext();) field.add(((StreamElement) v.next()).copy());
            }
        }
        for (Iterator i = rest.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            StreamElement field = _s.element(x, "field", null);
            field.setAttributeValue("var", (String) e.getKey());
            _s.element(field, "value", null).addText((String) e.getValue());
        }
        _s.request(set);
    }

    /**
     * Only the room name is written; the public, persistent and moderated settings stay as they
     * are.
     */
    public void save() throws CollaborationException {
        Map values = new HashMap();
        values.put("muc#roomconfig_roomname", getDisplayName());
        configure(values);
    }

    public String getProperty(String name) {
        try {
            Map values = info();
            // The owner's configuration form is asked only when disco#info lacks the name; any
            // CollaborationException gives null, so null means either unknown or failed.
            if (!values.containsKey(name)) fields(ownerForm(), values);
            return (String) values.get(name);
        } catch (CollaborationException e) {
            return null;
        }
    }

    public synchronized int getAccessLevel() {
        Occupant me = (Occupant) _occupants.get(_nick);
        // NONE until this session's own occupant entry has come in.
        if (!_joined || me == null) return NONE;
        // Example: role participant with affiliation member gives INVITE, role visitor gives READ,
        // and affiliation admin gives MANAGE whatever the role.
        if ("moderator".equals(me.role) || "owner".equals(me.affiliation) || "admin".equals(me.affiliation)) return MANAGE;
        return "participant".equals(me.role) ? INVITE : READ;
    }

    public Collection getParticipants() throws CollaborationException {
        List uids = new ArrayList();
        synchronized (this) {
            // While in the room the list comes from tracked presence; otherwise disco#items is
            // asked, and each item's resource, the nickname, stands in for the address.
            if (_joined) {
                for (Iterator i = _occupants.values().iterator(); i.hasNext();) uids.add(((Occupant) i.next()).uid);
                return uids;
            }
        }
        StreamElement q = _s.request(iq(InfoQuery.GET, XMPPSession.NS_DISCO_ITEMS)).getFirstElement("query", XMPPSession.NS_DISCO_ITEMS);
        for (Iterator i = XMPPSession.children(q, "item").iterator(); i.hasNext();) {
            uids.add(new JID(((StreamElement) i.next()).getAttributeValue("jid")).getResource());
        }
        return uids;
    }

    private Packet iq(Packet.Type type, String namespace) {
        // The IQ goes to the room's bare address and carries an empty query element in the
        // namespace given.
        Packet iq = _s.iq(type, _address);
        _s.element(iq, "query", namespace);
        return iq;
    }

    // entering and leaving

    /**
     * Enters a new room and configures it: public rooms last and are listed; below WRITE the
     * room is moderated, below READ it is for members only.
     */
    void create(ConferenceListener listener, boolean isPublic, int access) throws CollaborationException {
        // Joining reports through status 201 whether the room is new; an existing room is left at
        // once, so create never takes over a room.
        join(listener);
        if (!_created) {
            leave();
            throw new CollaborationException("conference " + _address + " exists");
        }
        Map values = new HashMap();
        // Public rooms are also made persistent. An access below READ makes the room members-only
        // and unmoderated, an access from READ up to but not including WRITE makes it moderated,
        // and a higher access sets neither.
        values.put("muc#roomconfig_publicroom", isPublic ? "1" : "0");
        values.put("muc#roomconfig_persistentroom", isPublic ? "1" : "0");
        values.put("muc#roomconfig_moderatedroom", (access >= READ && access < WRITE) ? "1" : "0");
        values.put("muc#roomconfig_membersonly", (access < READ) ? "1" : "0");
        configure(values);
        synchronized (this) {
            // The flag is set from the arguments directly instead of waiting for the next
            // disco#info read.
            _public = isPublic;
        }
        _s.fire(this::checkModeration);
    }

    public void join(ConferenceListener listener) throws CollaborationException {
        synchronized (this) {
            // in the room already (set up with a listener): this listener takes its place
            if (_joined) _listeners.clear();
            if (listener != null && !_listeners.contains(listener)) _listeners.add(listener);
            if (_joined) return;
            _nick = _s.getPrincipal().getUID();
            // State is reset before the presence goes out, because presence() fills the occupants
            // and flags from the room's answers.
            _occupants.clear();
            _joinError = null;
            _created = false;
            Packet p = _s._sdf.createPacketNode(XMPPSession.PRESENCE);
            p.setTo(new JID(_address + "/" + _nick));
            _s.element(p, "x", XMPPConferenceService.NS_MUC);
            _s.send(p);
            // wait() releases the monitor so that presence() on the reading thread can set the
            // flags; the loop checks again after each wakeup and gives up 30 seconds after
            // sending.
            long deadline = System.currentTimeMillis() + 30000;
            try {
                while (!_joined && _joinError == null) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) throw new CollaborationException("no answer from " + _address);
                    wait(left);
                }
            } catch (InterruptedException e) {
                throw new CollaborationException("interrupted");
            }
            // _joinError holds the error condition of the room's error presence.
            if (_joinError != null) throw new CollaborationException("cannot enter " + _address + ": " + _joinError);
        }
        // Moderation is read after the lock is released.
        _s.fire(this::checkModeration);
    }

    public void leave() {
        Packet p = _s._sdf.createPacketNode(XMPPSession.PRESENCE);
        synchronized (this) {
            if (!_joined) return;
            p.setTo(new JID(_address + "/" + _nick));
            // _joined is cleared under the lock, so a second leave returns early; listeners are
            // cleared only after the unavailable presence is sent.
            _joined = false;
            _occupants.clear();
        }
        p.setType(Presence.UNAVAILABLE);
        _s.sendQuietly(p);
        _listeners.clear();
    }

    public void close() throws CollaborationException {
        // The owner asks the room to end; local state changes when the room's unavailable presence
        // with destroy comes back and presence() reports CLOSED.
        Packet iq = iq(InfoQuery.SET, XMPPConferenceService.NS_OWNER);
        _s.element(iq.getFirstElement("query", XMPPConferenceService.NS_OWNER), "destroy", null);
        _s.request(iq);
    }

    // moderation

    public void moderate(boolean on) throws CollaborationException {
        Map values = new HashMap();
        values.put("muc#roomconfig_moderatedroom", on ? "1" : "0");
        configure(values);
        // Here it is called directly rather than through _s.fire, so listeners learn of the change
        // on the calling thread.
        checkModeration();
    }

    /**
     * Reads whether the room is moderated; a change is told to the listeners as moderation on
     * or off by each moderator present.
     */
    private void checkModeration() {
        // Any request failure returns silently and leaves the cached _moderated as it was.
        boolean moderated;
        try {
            Packet answer = _s.request(iq(InfoQuery.GET, XMPPSession.NS_DISCO_INFO));
            // Also refreshes the display name and the public flag from the same answer.
            info(answer);
            moderated = false;
            StreamElement q = answer.getFirstElement("query", XMPPSession.NS_DISCO_INFO);
            for (Iterator i = XMPPSession.children(q, "feature").iterator(); i.hasNext();) {
                if ("muc_moderated".equals(((StreamElement) i.next()).getAttributeValue("var"))) moderated = true;
            }
        } catch (CollaborationException e) {
            return;
        }
        List moderators = new ArrayList();
        synchronized (this) {
            // Comparing and setting under the lock lets only one of two concurrent checks report a
            // change. Example: with two moderators present when moderation turns on, listeners get
            // two MODERATION_ON events, one for each moderator.
            if (moderated == _moderated) return;
            _moderated = moderated;
            for (Iterator i = _occupants.values().iterator(); i.hasNext();) {
                Occupant o = (Occupant) i.next();
                if ("moderator".equals(o.role)) moderators.add(o.uid);
            }
        }
        for (Iterator i = moderators.iterator(); i.hasNext();) event((String) i.next(), moderated ? MODERATION_ON : MODERATION_OFF);
    }

    public void sendModeratedMessage(Message message, int status, String reason) throws CollaborationException {
        // The copy leaves the caller's message untouched; from and id are cleared on the copy, and
        // its muc#user element is removed.
        Packet p = (Packet) ((XMPPMessage) message).getPacket().copy();
        p.setFrom(null);
        p.setID(null);
        p.clearElements(MUC_USER);
        XMPPMessage m = new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) p);
        m.setHeader(MODERATION_STATUS, Integer.toString(status));
        m.setHeader(MODERATION_REASON, reason);
        m.setHeader("room", _address);
        // Sent as a chat message, that is, privately through the room.
        p.setType(org.jabberstudio.jso.Message.CHAT);
        List to = new ArrayList();
        synchronized (this) {
            // A submission goes to every moderator except this session, by nickname; any other
            // status goes back to the author, whose nickname is looked up from the originator's
            // bare address.
            if (status == SUBMITTED) {
                for (Iterator i = _occupants.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    if ("moderator".equals(((Occupant) e.getValue()).role) && !e.getKey().equals(_nick)) to.add(e.getKey());
                }
                // The exception comes before anything has been sent.
                if (to.isEmpty()) throw new CollaborationException("no moderator in " + _address);
            } else {
                to.add(nick(XMPPSession.bare(new JID(message.getOriginator()))));
            }
        }
        // An approved or modified message is also posted to the room as groupchat; it is copied
        // after the moderation headers were set, and gets the originator header added.
        if (status == APPROVED || status == MODIFIED) {
            Packet post = (Packet) p.copy();
            post.setType(org.jabberstudio.jso.Message.GROUPCHAT);
            post.setTo(new JID(_address));
            new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) post).setHeader(ORIGINATOR, message.getOriginator());
            _s.send(post);
        }
        // Each recipient gets its own copy, addressed as room/nickname.
        for (Iterator i = to.iterator(); i.hasNext();) {
            Packet copy = (Packet) p.copy();
            copy.setTo(new JID(_address + "/" + i.next()));
            _s.send(copy);
        }
    }

    /** The nickname of the occupant with that address (the address itself when absent). */
    private String nick(String uid) {
        // Linear search over the occupants; it is called only while the caller holds the lock.
        for (Iterator i = _occupants.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (uid.equals(((Occupant) e.getValue()).uid)) return (String) e.getKey();
        }
        // The fallback matches in rooms where nicknames are UIDs, as join() sets them.
        return uid;
    }

    // messages

    public Message createMessage() throws CollaborationException {
        Packet p = _s._sdf.createPacketNode(XMPPSession.MESSAGE);
        p.setType(org.jabberstudio.jso.Message.GROUPCHAT);
        p.setTo(new JID(_address));
        return new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) p);
    }

    /**
     * Changes the caller's packet in place to groupchat to the room before sending.
     */
    public void addMessage(Message message) throws CollaborationException {
        Packet p = ((XMPPMessage) message).getPacket();
        p.setType(org.jabberstudio.jso.Message.GROUPCHAT);
        p.setTo(new JID(_address));
        _s.send(p);
    }

    public void setTyping(boolean typing) throws CollaborationException {
        Packet p = ((XMPPMessage) createMessage()).getPacket();
        // An empty chat-state element, composing or paused, sent to the whole room.
        _s.element(p, typing ? "composing" : "paused", NS_CHATSTATES);
        _s.send(p);
    }

    public void invite(String[] recipients, Message message, InviteMessageStatusListener listener)
            throws CollaborationException {
        Packet p = _s._sdf.createPacketNode(XMPPSession.MESSAGE);
        p.setTo(new JID(_address));
        // One message, sent through the room, carries an invite element for each recipient; the
        // reason and content type are shared.
        StreamElement x = _s.element(p, "x", XMPPConferenceService.NS_USER);
        String reason = (message == null) ? null : message.getContent();
        String type = (message == null) ? null : message.getHeader(XMPPMessage.CONTENT_TYPE);
        if (type != null) new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) p).setHeader(XMPPMessage.CONTENT_TYPE, type);
        for (int i = 0; i < recipients.length; i++) {
            StreamElement invite = _s.element(x, "invite", null);
            invite.setAttributeValue("to", recipients[i]);
            if (reason != null) _s.element(invite, "reason", null).addText(reason);
            if (listener != null) {
                synchronized (this) {
                    // Keyed by bare address so that presence or a decline from any resource
                    // matches; a later invite to the same person replaces its listener.
                    _invitees.put(XMPPSession.bare(new JID(recipients[i])), listener);
                }
            }
        }
        _s.send(p);
    }

    // what the room sends

    /** On the reading thread. */
    boolean handle(Packet p) {
        if ("presence".equals(p.getLocalName())) {
            presence(p);
        } else if ("message".equals(p.getLocalName())) {
            message(p);
        } else {
            // Anything but presence or message is left for the caller to deal with.
            return false;
        }
        return true;
    }

    private void presence(Packet p) {
        // The resource is the nickname; presence from the room's bare address is ignored.
        String nick = p.getFrom().getResource();
        if (nick == null) return;
        StreamElement x = p.getFirstElement(MUC_USER);
        StreamElement item = (x == null) ? null : x.getFirstElement("item");
        Set codes = new HashSet();
        for (Iterator i = XMPPSession.children(x, "status").iterator(); i.hasNext();) {
            codes.add(((StreamElement) i.next()).getAttributeValue("code"));
        }
        String jid = (item == null) ? null : item.getAttributeValue("jid");
        String uid = (jid == null) ? nick : XMPPSession.bare(new JID(jid));
        int event;
        InviteMessageStatusListener invitee = null;
        synchronized (this) {
            // Status 110 marks the room's echo of this session's own presence.
            boolean self = nick.equals(_nick) || codes.contains("110");
            // An error presence matters only while a join is waiting; every other error presence
            // is dropped.
            if (Packet.ERROR.equals(p.getType())) {
                if (self && !_joined) {
                    _joinError = XMPPSession.condition(p);
                    notifyAll();
                }
                return;
            }
            if (Presence.UNAVAILABLE.equals(p.getType())) {
                _occupants.remove(nick);
                if (self) {
                    _joined = false;
                    // When the room is destroyed, the CLOSED event carries this session's own
                    // nickname.
                    if (x != null && x.getFirstElement("destroy") != null) uid = _nick;
                }
                event = (self && x != null && x.getFirstElement("destroy") != null) ? CLOSED : LEFT;
            } else {
                Occupant now = new Occupant(uid, (item == null) ? null : item.getAttributeValue("role"),
                        (item == null) ? null : item.getAttributeValue("affiliation"));
                Occupant old = (Occupant) _occupants.put(nick, now);
                if (self && !_joined) {
                    _joined = true;
                    // Status 201 means the room was just created, which create() checks.
                    _created = codes.contains("201");
                    notifyAll();
                }
                // Example: the first presence from a nickname gives JOINED, a repeat with the same
                // role and affiliation gives PRESENT, and a change from participant to moderator
                // gives ACCESS_CHANGED.
                event = (old == null) ? JOINED
                        : (equal(old.role, now.role) && equal(old.affiliation, now.affiliation)) ? PRESENT : ACCESS_CHANGED;
                // Any available presence from an invitee's bare address settles its invitation as
                // accepted.
                invitee = (InviteMessageStatusListener) _invitees.remove(uid);
            }
        }
        event(uid, event);
        if (invitee != null) {
            // invitee is assigned twice and is not effectively final, so the lambda needs this
            // copy.
            InviteMessageStatusListener l = invitee;
            _s.fire(() -> l.onRsvp(_address, true));
        }
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    private void message(Packet p) {
        if (Packet.ERROR.equals(p.getType())) {
            CollaborationException e = new CollaborationException(XMPPSession.condition(p));
            for (Iterator i = _listeners.iterator(); i.hasNext();) {
                ConferenceListener l = (ConferenceListener) i.next();
                // A room error reaches every listener as onError, not as a message.
                _s.fire(() -> l.onError(e));
            }
            return;
        }
        StreamElement x = p.getFirstElement(MUC_USER);
        StreamElement decline = (x == null) ? null : x.getFirstElement("decline");
        if (decline != null) {
            // A decline is turned into an RSVP and never shown as a room message.
            declined(decline);
            return;
        }
        for (Iterator i = XMPPSession.children(x, "status").iterator(); i.hasNext();) {
            // Status 104, a room configuration change, makes the moderation state be read again.
            if ("104".equals(((StreamElement) i.next()).getAttributeValue("code"))) _s.fire(this::checkModeration);
        }
        String nick = p.getFrom().getResource();
        String uid;
        boolean moderator;
        synchronized (this) {
            Occupant o = (nick == null) ? null : (Occupant) _occupants.get(nick);
            // The sender is the occupant's address, else its nickname, else the room itself for
            // messages from the bare room address.
            uid = (o != null) ? o.uid : (nick != null) ? nick : _address;
            moderator = o != null && "moderator".equals(o.role);
        }
        boolean text = p.getFirstElement("body") != null || p.getFirstElement("subject") != null;
        if (!text) {
            // Without body or subject, only another occupant's chat state counts; composing gives
            // TYPING and any other chat state gives TYPING_STOPPED.
            if (nick != null && !nick.equals(_nick) && p.getFirstElement(null, NS_CHATSTATES) != null) {
                event(uid, (p.getFirstElement("composing", NS_CHATSTATES) != null) ? TYPING : TYPING_STOPPED);
            }
            return;
        }
        XMPPMessage m = new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) p);
        String status = m.getHeader(MODERATION_STATUS);
        // A groupchat with an originator header counts as an approved moderated message only when
        // a moderator sent it; its sender is then rewritten to the originator. With any other
        // sender the header is ignored and the message is treated as an ordinary one.
        if (org.jabberstudio.jso.Message.GROUPCHAT.equals(p.getType()) && m.getHeader(ORIGINATOR) != null && moderator) {
            p.setFrom(new JID(m.getHeader(ORIGINATOR)));
            for (Iterator i = _listeners.iterator(); i.hasNext();) {
                ConferenceListener l = (ConferenceListener) i.next();
                _s.fire(() -> l.onModeratedMessageAdded(m));
            }
        } else if (status != null && !org.jabberstudio.jso.Message.GROUPCHAT.equals(p.getType())) {
            // A private message with a moderation status is a report; a submission is shown as
            // coming from its author's address so that the moderator can see who wrote it.
            if (Integer.parseInt(status) == SUBMITTED) p.setFrom(new JID(uid));
            String reason = m.getHeader(MODERATION_REASON);
            for (Iterator i = _listeners.iterator(); i.hasNext();) {
                ConferenceListener l = (ConferenceListener) i.next();
                _s.fire(() -> l.onModeratedMessageStatus(m, Integer.parseInt(status), reason));
            }
        } else {
            // An ordinary message: its sender is rewritten from room/nickname to the occupant's
            // address.
            p.setFrom(new JID(uid));
            for (Iterator i = _listeners.iterator(); i.hasNext();) {
                ConferenceListener l = (ConferenceListener) i.next();
                _s.fire(() -> l.onMessageAdded(m));
            }
        }
    }

    private void declined(StreamElement decline) {
        // The decliner's bare address matches the _invitees key.
        String from = XMPPSession.bare(new JID(decline.getAttributeValue("from")));
        InviteMessageStatusListener l;
        synchronized (this) {
            l = (InviteMessageStatusListener) _invitees.remove(from);
        }
        if (l == null) return;
        StreamElement reason = decline.getFirstElement("reason");
        // Presented as a message from the decliner to this user, with the reason as its body, or
        // an empty body when there is none.
        Message m = message(from, _s.getPrincipal().getUID(), (reason == null) ? "" : reason.normalizeText());
        _s.fire(() -> l.onRsvp(_address, m, false));
    }

    /** A message from one user to another with the text as its body. */
    private XMPPMessage message(String from, String to, String text) {
        Packet p = _s._sdf.createPacketNode(XMPPSession.MESSAGE);
        p.setFrom(new JID(from));
        p.setTo(new JID(to));
        _s.element(p, "body", null).addText(text);
        return new XMPPMessage(_s._sdf, (org.jabberstudio.jso.Message) p);
    }

    private void event(String uid, int status) {
        ConferenceEventTuple t = new ConferenceEventTuple(uid);
        t.status = Integer.toString(status);
        ConferenceEventHelper h = new ConferenceEventHelper();
        h.addTuple(t);
        // The tuple is serialized by the helper, and every listener receives the same string.
        String event = h.toString();
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            ConferenceListener l = (ConferenceListener) i.next();
            _s.fire(() -> l.onEvent(event));
        }
    }

    /** An invitation into this room, received: its originator is the inviter. */
    class Invitation extends XMPPMessage implements InviteMessage {
        private final String _inviter;

        Invitation(String inviter, String reason) {
            // The invitation is a message from the inviter to this user, with the reason as its
            // body.
            super(_s._sdf, message(inviter, _s.getPrincipal().getUID(), reason).getPacket());
            _inviter = inviter;
        }

        public void rsvp(boolean accept) throws CollaborationException {
            // Accepting sends nothing, so the caller still has to join; declining sends a decline
            // through the room, addressed to the inviter.
            if (accept) return;
            Packet p = _s._sdf.createPacketNode(XMPPSession.MESSAGE);
            p.setTo(new JID(_address));
            _s.element(_s.element(p, "x", XMPPConferenceService.NS_USER), "decline", null).setAttributeValue("to", _inviter);
            _s.send(p);
        }
    }
}
