/*
 * Holds one conference room's state and carries out the room side of the requests GroupChatHandler
 * routes to it: presence joins, updates and leaves, messages and invitations, muc#admin role and
 * affiliation changes, muc#owner configuration and destruction, and discovery. Occupants are keyed
 * by lower-case nick and affiliations by bare JID, and every method that reads or changes them is
 * synchronized on the room. A join sends the newcomer the current occupants first, then adds it
 * and broadcasts its presence, then replays the subject. Affiliation and configuration changes go
 * through save(), which writes only while the room is persistent. The room is dropped from the
 * handler when a temporary room's last occupant leaves, when persistence is switched off on an
 * empty room, or on destruction.
 */
package com.meltatra.im.server;

import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ConferenceStorageProvider;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * A conference room (XEP-0045): its occupants with their nicks and roles, the affiliations of
 * users (owner, admin, member, outcast), the configuration its owners set and the subject. A
 * persistent room keeps its affiliations and configuration in the ConferenceStorageProvider under
 * its bare JID; a temporary one is gone when the last occupant leaves.
 */
public class GroupChatRoom implements GroupChat {

    /**
     * CONFIG is the FORM_TYPE of the configuration form; each key after it names both a form field
     * and a _config property.
     */
    static final String CONFIG = "http://jabber.org/protocol/muc#roomconfig";
    static final String NAME = "muc#roomconfig_roomname";
    static final String DESCRIPTION = "muc#roomconfig_roomdesc";
    static final String PUBLIC = "muc#roomconfig_publicroom";
    static final String PERSISTENT = "muc#roomconfig_persistentroom";
    static final String MODERATED = "muc#roomconfig_moderatedroom";
    static final String MEMBERSONLY = "muc#roomconfig_membersonly";
    static final String CHANGESUBJECT = "muc#roomconfig_changesubject";
    static final String ALLOWINVITES = "muc#roomconfig_allowinvites";
    static final String WHOIS = "muc#roomconfig_whois";
    /**
     * The options shown as boolean fields, in this order, in the configuration form; the name,
     * description and whois fields are added separately.
     */
    private static final String[] BOOLEANS = {PUBLIC, PERSISTENT, MODERATED, MEMBERSONLY, CHANGESUBJECT, ALLOWINVITES};
    /**
     * admin() accepts a role or affiliation only when it is in these lists; "none" means a kick as
     * a role and removal of the entry as an affiliation.
     */
    private static final List ROLES = Arrays.asList(new String[] {"moderator", "participant", "visitor", "none"});
    private static final List AFFILIATIONS = Arrays.asList(new String[] {"owner", "admin", "member", "outcast", "none"});

    /**
     * The message element in no namespace, used by message() to build packets the room sends
     * itself.
     */
    private static final NSI MESSAGE = new NSI("message", null);

    /** Someone in the room: the nick, the real JID and its session, the role and the presence. */
    static class Occupant {
        /**
         * presence is the cleaned copy the room keeps so that later joiners and role changes can
         * resend it; role is changed by admin() and set to "none" on leaving.
         */
        String nick, role;
        JID jid;
        StreamEndPoint session;
        Packet presence;
    }

    /**
     * Always bare: the constructor strips any resource from the JID it is given.
     */
    private final JID _jid;
    private final GroupChatHandler _handler;
    private final ConferenceStorageProvider _store;
    /**
     * configure() only takes keys already present, so the defaults set in the constructor fix
     * which fields a submitted form can change.
     */
    private final Properties _config = new Properties();
    // bare JID -> owner, admin, member or outcast
    private final Map _affiliations = new LinkedHashMap();
    // lower-case nick -> Occupant
    private final Map _occupants = new LinkedHashMap();
    /**
     * The last subject and the nick that set it, replayed to each joiner; they are kept in memory
     * only and never saved.
     */
    private String _subject, _subjectBy;
    /**
     * Set by create() and cleared after the next join, so only the creator's first join carries
     * status 201.
     */
    private boolean _created;

    /**
     * Defaults: the name is the room's node, the room is public and temporary, unmoderated and
     * open, anyone may change the subject and invite, and real JIDs are shown to anyone.
     */
    GroupChatRoom(JID jid, GroupChatHandler handler, ConferenceStorageProvider store) {
        _jid = jid.toBareJID();
        _handler = handler;
        _store = store;
        _config.setProperty(NAME, _jid.getNode());
        _config.setProperty(DESCRIPTION, "");
        _config.setProperty(PUBLIC, "1");
        _config.setProperty(PERSISTENT, "0");
        _config.setProperty(MODERATED, "0");
        _config.setProperty(MEMBERSONLY, "0");
        _config.setProperty(CHANGESUBJECT, "1");
        _config.setProperty(ALLOWINVITES, "1");
        _config.setProperty(WHOIS, "anyone");
    }

    /**
     * A new room: the creator is its owner, and its first join reports the creation (201).
     */
    void create(JID owner) {
        // Keyed by bare JID, so any resource of the creator is an owner.
        _affiliations.put(owner.toBareJID().toString(), "owner");
        _created = true;
    }

    /**
     * Reads the affiliations and configuration the store keeps for the room.
     */
    void load() throws Exception {
        // Affiliations come back as a muc#admin query of items with jid and affiliation, the shape
        // save() writes; a missing record leaves the constructor's defaults in place.
        String xml = _store.loadAffiliations(getID());
        if (xml != null) {
            for (Iterator i = StreamEndPoint.importElement(xml).listElements("item").iterator(); i.hasNext();) {
                StreamElement item = (StreamElement) i.next();
                _affiliations.put(item.getAttributeValue("jid"), item.getAttributeValue("affiliation"));
            }
        }
        xml = _store.loadConfiguration(getID());
        // The configuration is a submitted form passed through configure(), so only known fields
        // override the defaults.
        if (xml != null) configure(StreamEndPoint.importElement(xml));
    }

    /**
     * Writes a persistent room to the store.
     */
    private void save() {
        // A temporary room writes nothing; the store entry is created on the first save of a
        // persistent room.
        if (!is(PERSISTENT)) return;
        try {
            if (!_store.exists(getID())) _store.create(getID());
            StreamDataFactory sdf = NMS.jso.getDataFactory();
            StreamElement query = sdf.createElementNode(new NSI("query", GroupChatHandler.NAMESPACE_ADMIN));
            for (Iterator i = _affiliations.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                item(query, "jid", (String) e.getKey(), (String) e.getValue(), null);
            }
            // Affiliations are written whole each time, replacing what the store held.
            _store.saveAffiliations(getID(), query.toString());
            // Saved as a submit form holding the current values, which load() reads back through
            // configure().
            _store.saveConfiguration(getID(), form(sdf, "submit").toString());
        } catch (Exception e) {
            Log.error("[GroupChat] cannot save " + _jid + ": " + e);
        }
    }

    public JID getJID() {
        return _jid;
    }

    String getID() {
        return _jid.toString();
    }

    String getName() {
        return _config.getProperty(NAME);
    }

    /**
     * Only "1" or "true" count as on; "0", "", "false" or a missing option read as off.
     */
    boolean is(String option) {
        String v = _config.getProperty(option);
        return "1".equals(v) || "true".equals(v);
    }

    synchronized boolean isEmpty() {
        return _occupants.isEmpty();
    }

    String affiliation(JID jid) {
        // Looked up by bare JID, so every resource of a user shares one affiliation; no entry
        // means "none".
        String a = (String) _affiliations.get(jid.toBareJID().toString());
        return (a == null) ? "none" : a;
    }

    private boolean isAdmin(JID jid) {
        String a = affiliation(jid);
        return a.equals("owner") || a.equals("admin");
    }

    private String roleFor(JID jid) {
        // Owners and admins moderate; in a moderated room a user with no affiliation is a visitor,
        // anyone else a participant. Example: moderated room, member → participant; no affiliation
        // → visitor.
        if (isAdmin(jid)) return "moderator";
        return (is(MODERATED) && affiliation(jid).equals("none")) ? "visitor" : "participant";
    }

    private synchronized Occupant occupant(JID jid) {
        // A linear search by full real JID, so a second resource of the same user counts as a
        // different occupant.
        for (Iterator i = _occupants.values().iterator(); i.hasNext();) {
            Occupant o = (Occupant) i.next();
            if (o.jid.equals(jid)) return o;
        }
        return null;
    }

    private JID inRoom(String nick) {
        // Keeps the nick as the occupant chose it; only the map key is lower-cased.
        return new JID(_jid.getNode(), _jid.getDomain(), nick);
    }

    public synchronized JID getInRoomJID(JID occupant) {
        Occupant o = occupant(occupant);
        return (o == null) ? null : inRoom(o.nick);
    }

    /**
     * The session of the occupant with that nick, null when there is none.
     */
    synchronized StreamEndPoint getOccupantSession(String nick) {
        // Lower-casing the key makes nick lookup case-insensitive: "Bob" is found for "bob".
        Occupant o = (Occupant) _occupants.get(nick.toLowerCase());
        return (o == null) ? null : o.session;
    }

    /**
     * Access as the news channels count it: 1 none, 6 read and speak, 14 everything; the default
     * is what a user without an affiliation gets.
     */
    public synchronized AccessControlList getAccessControlList() {
        // Members-only gives 1, else moderated gives 2, else 6. Example: moderated, not
        // members-only → 2; outcast 1, member 6, owner or admin 14.
        final int def = is(MEMBERSONLY) ? 1 : is(MODERATED) ? 2 : 6;
        final Vector items = new Vector();
        for (Iterator i = _affiliations.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            AccessControlItem item = new AccessControlItem();
            item.subjectUID = (String) e.getKey();
            try {
                // When the distinguished name cannot be found the bare JID stands in for it.
                item.subjectDistinguishedName = NMS.getDistinguishedName(item.subjectUID);
            } catch (Exception x) {
                item.subjectDistinguishedName = item.subjectUID;
            }
            String a = (String) e.getValue();
            item.access = a.equals("outcast") ? 1 : a.equals("member") ? 6 : 14;
            items.add(item);
        }
        // The items are collected at call time, so the returned list does not follow later
        // affiliation changes.
        return new AccessControlList() {
            public int getDefaultAccess() {
                return def;
            }

            public Enumeration getAccessControlItems() {
                return items.elements();
            }
        };
    }

    // presence

    /**
     * Joins, updates the presence of, or leaves the occupant with the nick the packet is
     * addressed to.
     */
    synchronized void presence(StreamEndPoint session, JID from, Packet packet) {
        // Unavailable presence makes a present occupant leave; any other typed presence is
        // ignored, and only available presence goes on to join or update.
        Occupant self = occupant(from);
        if (Presence.UNAVAILABLE.equals(packet.getType())) {
            if (self != null) leave(self, null, null);
            return;
        }
        if (packet.getType() != null) return;
        String nick = packet.getTo().getResource();
        if (nick == null) {
            session.sendError(packet, PacketError.MODIFY, "jid-malformed", "a nick is needed");
        } else if (self != null && !self.nick.equals(nick)) {
            session.sendError(packet, PacketError.MODIFY, "not-acceptable", "already in the room as " + self.nick);
        } else if (self != null) {
            // Same nick again is a presence update: the new presence is broadcast and the role
            // stays.
            self.presence = clean(packet);
            broadcastPresence(self, null);
        } else if (affiliation(from).equals("outcast")) {
            session.sendError(packet, PacketError.AUTH, "forbidden", "banned from the room");
        } else if (is(MEMBERSONLY) && affiliation(from).equals("none")) {
            session.sendError(packet, PacketError.AUTH, "registration-required", "members only");
        } else if (_occupants.containsKey(nick.toLowerCase())) {
            session.sendError(packet, PacketError.CANCEL, "conflict", "the nick is in use");
        } else {
            self = new Occupant();
            self.nick = nick;
            self.jid = from;
            self.session = session;
            self.role = roleFor(from);
            self.presence = clean(packet);
            // The newcomer gets the existing occupants' presence before it is added, so it does
            // not receive its own twice; the broadcast after adding includes itself with 110.
            for (Iterator i = _occupants.values().iterator(); i.hasNext();) {
                session.send(presenceOf((Occupant) i.next(), self, null));
            }
            _occupants.put(nick.toLowerCase(), self);
            // Registers the room with the session; leave() undoes it.
            session.addGroupChat(this);
            ArchiveProviders.archiveEvent("join", getID(), from.toBareJID().toString());
            broadcastPresence(self, _created ? "201" : null);
            _created = false;
            if (_subject != null) {
                // The subject is sent as if from the nick that set it, or from the room when that
                // is null.
                Packet m = message(_subjectBy);
                m.add(session.getDataFactory().createElementNode(new NSI("subject", null)));
                m.getFirstElement("subject").addText(_subject);
                send(self, m);
            }
        }
    }

    /**
     * The occupant's presence as the room shows it, without the MUC extensions it was sent with.
     */
    private static Packet clean(Packet presence) {
        // A copy, so later changes to the stored presence, such as leave() setting it unavailable,
        // do not touch the routed packet; the join extensions in muc and muc#user are removed.
        Packet p = (Packet) presence.copy();
        p.clearElements(new NSI("x", GroupChatHandler.NAMESPACE));
        p.clearElements(new NSI("x", GroupChatHandler.NAMESPACE_USER));
        return p;
    }

    /**
     * The presence of o for the occupant to, with o's affiliation and role, its real JID where
     * to may see it, and the status codes given (110 is added when o is to).
     */
    private Packet presenceOf(Occupant o, Occupant to, String codes) {
        Packet p = (Packet) o.presence.copy();
        // The id is cleared because the packet is not an answer to anything the recipient sent.
        p.setID(null);
        p.setFrom(inRoom(o.nick));
        p.setTo(to.jid);
        StreamElement x = NMS.jso.getDataFactory().createElementNode(new NSI("x", GroupChatHandler.NAMESPACE_USER));
        p.add(x);
        // The real JID is shown to moderators, or to everyone when whois is "anyone"; otherwise
        // the item has no jid attribute.
        String jid = (to.role.equals("moderator") || "anyone".equals(_config.getProperty(WHOIS))) ? o.jid.toString() : null;
        item(x, "jid", jid, affiliation(o.jid), o.role);
        // Example: codes "307" for the occupant itself become "307 110"; null becomes "110".
        if (o == to) codes = (codes == null) ? "110" : codes + " 110";
        String[] c = (codes == null) ? new String[0] : codes.split(" ");
        for (int i = 0; i < c.length; i++) {
            StreamElement status = NMS.jso.getDataFactory().createElementNode(new NSI("status", GroupChatHandler.NAMESPACE_USER));
            x.add(status);
            status.setAttributeValue("code", c[i]);
        }
        return p;
    }

    /**
     * Adds item key=value affiliation=... role=... to the element (an attribute with a null
     * value is left out).
     */
    private static StreamElement item(StreamElement parent, String key, String value, String affiliation, String role) {
        // The item takes its parent's namespace: muc#user inside presence, muc#admin inside admin
        // queries and the saved affiliations.
        StreamElement item = NMS.jso.getDataFactory().createElementNode(new NSI("item", parent.getNamespaceURI()));
        parent.add(item);
        if (value != null) item.setAttributeValue(key, value);
        item.setAttributeValue("affiliation", affiliation);
        item.setAttributeValue("role", role);
        return item;
    }

    /**
     * The loop includes o, which therefore receives its own presence with 110 added.
     */
    private void broadcastPresence(Occupant o, String codes) {
        for (Iterator i = _occupants.values().iterator(); i.hasNext();) {
            Occupant to = (Occupant) i.next();
            to.session.send(presenceOf(o, to, codes));
        }
    }

    /**
     * The occupant is gone: everyone, the occupant too, gets its unavailable presence with the
     * status codes and the extra element given. An empty temporary room is closed, by the
     * occupant unless the room is destroyed (extra given).
     */
    private void leave(Occupant o, String codes, StreamElement extra) {
        // The stored presence and role are changed before sending, so presenceOf reports
        // unavailable and role none; removal comes after the loop, so o gets the presence too.
        o.presence.setType(Presence.UNAVAILABLE);
        o.role = "none";
        for (Iterator i = _occupants.values().iterator(); i.hasNext();) {
            Occupant to = (Occupant) i.next();
            Packet p = presenceOf(o, to, codes);
            // The extra element, the destroy notice, is copied into each packet's muc#user x
            // element.
            if (extra != null) p.getFirstElement("x", GroupChatHandler.NAMESPACE_USER).add(extra.copy());
            to.session.send(p);
        }
        _occupants.remove(o.nick.toLowerCase());
        o.session.removeGroupChat(this);
        ArchiveProviders.archiveEvent("leave", getID(), o.jid.toBareJID().toString());
        // A non-null extra means the room is being destroyed, and owner() removes it from the
        // handler itself.
        if (extra == null && _occupants.isEmpty() && !is(PERSISTENT)) _handler.remove(this, o.jid);
    }

    // messages

    private Packet message(String nick) {
        // A groupchat message from the room's bare JID, or from an occupant's in-room JID when a
        // nick is given.
        Packet m = NMS.jso.getDataFactory().createPacketNode(MESSAGE, Message.class);
        m.setType(Message.GROUPCHAT);
        m.setFrom((nick == null) ? _jid : inRoom(nick));
        return m;
    }

    private void send(Occupant to, Packet p) {
        // Sets the recipient on the packet given, so callers pass a separate copy per occupant.
        p.setTo(to.jid);
        to.session.send(p);
    }

    /**
     * A message to the room: to everyone (groupchat), a subject, invitations and declines, or a
     * private message to one occupant (addressed to its nick).
     */
    synchronized void message(StreamEndPoint session, JID from, Packet packet) {
        // Error messages are dropped without a reply, so no error answers an error.
        if (Packet.ERROR.equals(packet.getType())) return;
        Occupant self = occupant(from);
        String nick = packet.getTo().getResource();
        StreamElement x = packet.getFirstElement("x", GroupChatHandler.NAMESPACE_USER);
        // Invitations and declines go to the bare room, not as groupchat, and are checked before
        // membership since a decline comes from someone outside the room.
        if (nick == null && x != null && !Message.GROUPCHAT.equals(packet.getType())
                && (x.getFirstElement("invite") != null || x.getFirstElement("decline") != null)) {
            invite(session, from, self, packet, x);
        } else if (self == null) {
            session.sendError(packet, PacketError.MODIFY, "not-acceptable", "not in the room");
        } else if (nick != null) {
            // The private-message target is found by nick, case-insensitively.
            Occupant to = (Occupant) _occupants.get(nick.toLowerCase());
            if (to == null) {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", nick + " is not in the room");
                return;
            }
            // The copy keeps body and type; only the sender becomes its in-room JID, and send()
            // sets the recipient.
            Packet p = (Packet) packet.copy();
            p.setFrom(inRoom(self.nick));
            send(to, p);
            ArchiveProviders.archiveMessage(session, packet, null, "message", null,
                    Arrays.asList(new String[] {from.toString(), to.jid.toString()}));
        } else if (!Message.GROUPCHAT.equals(packet.getType())) {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "messages to the room are of type groupchat");
        } else if (self.role.equals("visitor")) {
            session.sendError(packet, PacketError.AUTH, "forbidden", "visitors may not speak in a moderated room");
        } else {
            StreamElement subject = packet.getFirstElement("subject");
            // A message with a subject and no body changes the subject; one with a body is passed
            // on as is.
            if (subject != null && packet.getFirstElement("body") == null) {
                // Moderators may always change it; others only while the changesubject option is
                // on.
                if (!self.role.equals("moderator") && !is(CHANGESUBJECT)) {
                    session.sendError(packet, PacketError.AUTH, "forbidden", "only moderators change the subject");
                    return;
                }
                _subject = subject.normalizeText();
                _subjectBy = self.nick;
            }
            // Every occupant, the sender too, gets its own copy from the sender's in-room JID.
            for (Iterator i = _occupants.values().iterator(); i.hasNext();) {
                Packet p = (Packet) packet.copy();
                p.setFrom(inRoom(self.nick));
                send((Occupant) i.next(), p);
            }
            if (_handler._archive.enabled()) ArchiveProviders.archiveMessage(session, packet, null);
        }
    }

    /**
     * Passes invitations on to the invitees, from the room (a members-only room makes them
     * members), and declines back to the inviter.
     */
    private void invite(StreamEndPoint session, JID from, Occupant self, Packet packet, StreamElement x) {
        // Declines need neither presence in the room nor permission; invitations need both.
        List invites = x.listElements("invite");
        if (!invites.isEmpty() && self == null) {
            session.sendError(packet, PacketError.MODIFY, "not-acceptable", "only occupants invite");
            return;
        }
        if (!invites.isEmpty() && !isAdmin(from) && !is(ALLOWINVITES)) {
            session.sendError(packet, PacketError.AUTH, "forbidden", "only admins invite to this room");
            return;
        }
        // Every child of the x element is handled and needs a valid to; the loop stops at the
        // first bad one, after earlier children were already delivered.
        List all = x.listElements();
        for (int i = 0; i < all.size(); i++) {
            StreamElement e = (StreamElement) all.get(i);
            JID to;
            BaseUser user;
            try {
                // A missing or malformed to throws here and is answered jid-malformed.
                to = new JID(e.getAttributeValue("to"));
                user = AbstractHandler.getUser(to);
            } catch (Exception bad) {
                session.sendError(packet, PacketError.MODIFY, "jid-malformed", "to is missing or malformed");
                return;
            }
            if (user == null) {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", to + " not found");
                return;
            }
            Packet p = (Packet) packet.copy();
            StreamElement px = p.getFirstElement("x", GroupChatHandler.NAMESPACE_USER);
            // Each forwarded copy carries only the one invite or decline it is for.
            px.clearElements();
            StreamElement pe = (StreamElement) e.copy(px);
            // The to attribute gives way to from: the inviter's full JID on an invitation, its
            // bare JID on a decline.
            pe.setAttributeValue("to", null);
            if (e.getLocalName().equals("invite")) {
                pe.setAttributeValue("from", from.toString());
                // In a members-only room an invitee with no affiliation becomes a member, so the
                // invitation lets it in.
                if (is(MEMBERSONLY) && affiliation(to).equals("none")) {
                    _affiliations.put(to.toBareJID().toString(), "member");
                    save();
                }
            } else {
                pe.setAttributeValue("from", from.toBareJID().toString());
            }
            // The forwarded packet comes from the room's bare JID.
            p.setFrom(_jid);
            p.setTo(to);
            _handler.deliver(session, p, user);
            if (pe.getLocalName().equals("invite")) ArchiveProviders.archiveMessage(session, p, null, "invite", getID(), null);
        }
    }

    // administration

    /**
     * muc#admin: lists occupants by role and users by affiliation (moderators and admins), and
     * changes roles (moderators) and affiliations (admins; owners for owners and admins).
     */
    synchronized void admin(StreamEndPoint session, JID from, Packet packet) {
        Occupant self = occupant(from);
        // moderator needs the sender to be present with that role; owner comes from affiliation
        // alone.
        boolean moderator = self != null && self.role.equals("moderator");
        boolean owner = affiliation(from).equals("owner");
        StreamElement query = packet.getFirstElement("query", GroupChatHandler.NAMESPACE_ADMIN);
        List items = query.listElements("item");
        StreamDataFactory sdf = session.getDataFactory();
        if (InfoQuery.GET.equals(packet.getType())) {
            // Listing is open to present moderators and to owners and admins, present or not.
            if (!moderator && !isAdmin(from)) {
                session.sendError(packet, PacketError.AUTH, "forbidden", null);
                return;
            }
            StreamElement result = sdf.createElementNode(new NSI("query", GroupChatHandler.NAMESPACE_ADMIN));
            for (Iterator i = items.iterator(); i.hasNext();) {
                StreamElement asked = (StreamElement) i.next();
                String a = asked.getAttributeValue("affiliation"), r = asked.getAttributeValue("role");
                // Each asked item may list by affiliation, by role, or both; the loop conditions
                // skip a list whose attribute is missing.
                for (Iterator j = _affiliations.entrySet().iterator(); a != null && j.hasNext();) {
                    Map.Entry e = (Map.Entry) j.next();
                    if (a.equals(e.getValue())) item(result, "jid", (String) e.getKey(), a, null);
                }
                for (Iterator j = _occupants.values().iterator(); r != null && j.hasNext();) {
                    Occupant o = (Occupant) j.next();
                    // Role listings carry nick, affiliation, role and the real JID.
                    if (r.equals(o.role)) item(result, "nick", o.nick, affiliation(o.jid), r).setAttributeValue("jid", o.jid.toString());
                }
            }
            session.sendResult(packet, result);
            return;
        }
        // Items apply one by one; an error reply ends the request at that item.
        for (Iterator i = items.iterator(); i.hasNext();) {
            StreamElement item = (StreamElement) i.next();
            String role = item.getAttributeValue("role"), affiliation = item.getAttributeValue("affiliation");
            if (role != null && ROLES.contains(role)) {
                Occupant o = (Occupant) _occupants.get(String.valueOf(item.getAttributeValue("nick")).toLowerCase());
                if (o == null) {
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", "no such nick");
                    return;
                }
                // Only moderators change roles, and an occupant who is owner or admin can only be
                // made moderator. Example: a moderator making an admin a visitor gets not-allowed.
                if (!moderator || (isAdmin(o.jid) && !role.equals("moderator"))) {
                    session.sendError(packet, PacketError.CANCEL, "not-allowed", null);
                    return;
                }
                if (role.equals("none")) {
                    // Role none removes the occupant from the room with status 307.
                    leave(o, "307", null);
                } else {
                    o.role = role;
                    broadcastPresence(o, null);
                }
            } else if (AFFILIATIONS.contains(affiliation) && item.getAttributeValue("jid") != null) {
                JID jid = new JID(item.getAttributeValue("jid")).toBareJID();
                // Granting or changing owner or admin, or changing an existing owner or admin,
                // needs an owner. Example: an admin may ban a member but not demote another admin.
                boolean high = affiliation.equals("owner") || affiliation.equals("admin") || isAdmin(jid);
                if (!isAdmin(from) || (high && !owner)) {
                    session.sendError(packet, PacketError.AUTH, "forbidden", null);
                    return;
                }
                // Affiliation none deletes the entry instead of storing "none".
                if (affiliation.equals("none")) _affiliations.remove(jid.toString());
                else _affiliations.put(jid.toString(), affiliation);
                // A snapshot, because leave() removes occupants from the map while this loop runs.
                Object[] present = _occupants.values().toArray();
                for (int j = 0; j < present.length; j++) {
                    Occupant o = (Occupant) present[j];
                    // Every present resource of the affected bare JID is updated.
                    if (!o.jid.toBareJID().equals(jid)) continue;
                    if (affiliation.equals("outcast") || (is(MEMBERSONLY) && affiliation.equals("none"))) {
                        // A ban removes with 301; losing membership in a members-only room removes
                        // with 321.
                        leave(o, affiliation.equals("outcast") ? "301" : "321", null);
                    } else {
                        // Otherwise the role follows the new affiliation. Example: an admin
                        // demoted to member in an unmoderated room becomes a participant.
                        o.role = roleFor(o.jid);
                        broadcastPresence(o, null);
                    }
                }
            } else {
                session.sendError(packet, PacketError.MODIFY, "bad-request", "an item needs a nick and role or a jid and affiliation");
                return;
            }
        }
        // Saved once after all items, then an empty result.
        save();
        session.sendResult(packet);
    }

    /**
     * muc#owner, for owners only: the configuration form, its submission, and the destruction of
     * the room.
     */
    synchronized void owner(StreamEndPoint session, JID from, Packet packet) {
        // Ownership comes from the affiliation alone; the owner need not be in the room.
        if (!affiliation(from).equals("owner")) {
            session.sendError(packet, PacketError.AUTH, "forbidden", "only owners configure the room");
            return;
        }
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement query = packet.getFirstElement("query", GroupChatHandler.NAMESPACE_OWNER);
        StreamElement result = sdf.createElementNode(new NSI("query", GroupChatHandler.NAMESPACE_OWNER));
        // A get returns the form filled with the current values.
        if (InfoQuery.GET.equals(packet.getType())) {
            result.add(form(sdf, "form"));
            session.sendResult(packet, result);
            return;
        }
        // When both are sent, destroy wins over a form.
        StreamElement destroy = query.getFirstElement("destroy");
        StreamElement x = query.getFirstElement(XDataForm.NAME);
        if (destroy != null) {
            // the occupants learn it in the muc#user namespace, with the reason and the new room
            StreamElement gone = sdf.createElementNode(new NSI("destroy", GroupChatHandler.NAMESPACE_USER));
            // The alternate room JID is copied as given and may be null.
            gone.setAttributeValue("jid", destroy.getAttributeValue("jid"));
            if (destroy.getFirstElement("reason") != null) {
                gone.add(sdf.createElementNode(new NSI("reason", GroupChatHandler.NAMESPACE_USER)));
                gone.getFirstElement("reason").addText(destroy.getFirstElement("reason").normalizeText());
            }
            // A snapshot again, since each leave() removes from the map; with the notice given,
            // leave() does not close the room, so it is removed after the loop.
            Object[] all = _occupants.values().toArray();
            for (int i = 0; i < all.length; i++) {
                leave((Occupant) all[i], null, gone);
            }
            _handler.remove(this, from);
            try {
                // The store entry is removed whenever one exists.
                if (_store.exists(getID())) _store.destroy(getID());
            } catch (Exception e) {
                Log.error("[GroupChat] cannot remove " + _jid + ": " + e);
            }
        } else if (x != null && "submit".equals(x.getAttributeValue("type"))) {
            // The old values are kept to detect a change and a switch from persistent to
            // temporary.
            boolean wasPersistent = is(PERSISTENT);
            Properties before = (Properties) _config.clone();
            configure(x);
            // A room turned temporary loses its store entry; if empty it is closed now, since no
            // leave will close it later.
            if (wasPersistent && !is(PERSISTENT)) {
                try {
                    _store.destroy(getID());
                } catch (Exception e) {
                    Log.error("[GroupChat] cannot remove " + _jid + ": " + e);
                }
                if (_occupants.isEmpty()) _handler.remove(this, from);
            }
            // save() writes only when the room is still, or newly, persistent; turning it
            // persistent creates the store entry.
            save();
            // Status 104 is sent only when some value actually differs.
            if (!_config.equals(before)) configurationChanged(sdf);
        } else if (x == null || !"cancel".equals(x.getAttributeValue("type"))) {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "a submitted form or destroy is expected");
            return;
        }
        session.sendResult(packet);
    }

    /**
     * Tells the occupants that the configuration changed (status 104, XEP-0045).
     */
    private void configurationChanged(StreamDataFactory sdf) {
        // From the room's bare JID, with a separate copy for each occupant.
        Packet m = message(null);
        StreamElement x = sdf.createElementNode(new NSI("x", GroupChatHandler.NAMESPACE_USER));
        m.add(x);
        x.add(sdf.createElementNode(new NSI("status", GroupChatHandler.NAMESPACE_USER)));
        x.getFirstElement("status").setAttributeValue("code", "104");
        for (Iterator i = _occupants.values().iterator(); i.hasNext();) {
            send((Occupant) i.next(), (Packet) m.copy());
        }
    }

    /**
     * Takes the values of the known fields of a submitted form.
     */
    private void configure(StreamElement x) {
        // Unknown fields are ignored; a field without a value sets "", which is() reads as off.
        for (Iterator i = x.listElements("field").iterator(); i.hasNext();) {
            StreamElement f = (StreamElement) i.next();
            String var = f.getAttributeValue("var");
            StreamElement v = f.getFirstElement("value");
            if (var != null && _config.containsKey(var)) _config.setProperty(var, (v == null) ? "" : v.normalizeTrimText());
        }
    }

    /**
     * The configuration as an x-data form of the type given (form or submit).
     */
    private XDataForm form(StreamDataFactory sdf, String type) {
        // FORM_TYPE is hidden; booleans are written as "1" or "0", so a stored "true" comes back
        // as "1".
        XDataForm x = (XDataForm) sdf.createElementNode(XDataForm.NAME);
        x.setAttributeValue("type", type);
        field(x, "FORM_TYPE", "hidden", CONFIG);
        field(x, NAME, "text-single", getName());
        field(x, DESCRIPTION, "text-single", _config.getProperty(DESCRIPTION));
        for (int i = 0; i < BOOLEANS.length; i++) {
            field(x, BOOLEANS[i], "boolean", is(BOOLEANS[i]) ? "1" : "0");
        }
        // Any whois value other than "anyone" acts as moderators-only.
        XDataField whois = field(x, WHOIS, "list-single", _config.getProperty(WHOIS));
        whois.addOption("moderators");
        whois.addOption("anyone");
        return x;
    }

    private static XDataField field(XDataForm x, String var, String type, String value) {
        XDataField f = x.addField(var, null);
        f.setAttributeValue("type", type);
        f.addValue(value);
        return f;
    }

    // discovery

    synchronized void fillInfo(DiscoInfoQuery query) {
        // Each option is reported as one of the feature pairs, from the current configuration.
        query.addIdentity("conference", "text", getName());
        query.addFeature(GroupChatHandler.NAMESPACE);
        query.addFeature(is(PUBLIC) ? "muc_public" : "muc_hidden");
        query.addFeature(is(PERSISTENT) ? "muc_persistent" : "muc_temporary");
        query.addFeature(is(MODERATED) ? "muc_moderated" : "muc_unmoderated");
        query.addFeature(is(MEMBERSONLY) ? "muc_membersonly" : "muc_open");
        query.addFeature("anyone".equals(_config.getProperty(WHOIS)) ? "muc_nonanonymous" : "muc_semianonymous");
    }

    /**
     * The occupants of a public room that is open to all.
     */
    synchronized void fillItems(DiscoItemsQuery query) {
        // A hidden or members-only room lists no occupants, giving an empty result rather than an
        // error.
        if (!is(PUBLIC) || is(MEMBERSONLY)) return;
        for (Iterator i = _occupants.values().iterator(); i.hasNext();) {
            query.addItem(inRoom(((Occupant) i.next()).nick), null, null);
        }
    }
}
