/*
 * Keeps a cache of the user's roster as a map from normalized address to item element. It is
 * filled by one full read and then changed by server pushes on the reading thread and by entries'
 * own saves and removals. Lookups hand out copies wrapped in Entry, so edits stay local until save
 * sends a roster set. Search asks the conference service's disco items for rooms and matches them
 * with a wildcard pattern. The profile comes from one private-storage query each time it is asked
 * for. The cache map is guarded by the service's own lock.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * The personal store on the server's roster: a contact is a roster item, a subscribed
 * conference a roster item marked with a muc#user element; groups are the items' groups. The
 * profile is the policy the server keeps for the user (private storage, sun:xmpp:properties).
 * The roster is read once and kept current by the server's roster pushes.
 */
class XMPPPersonalStoreService implements PersonalStoreService, XMPPSession.PacketHandler {

    static final String NS_ROSTER = "jabber:iq:roster";
    static final NSI MUC_USER = new NSI("x", "http://jabber.org/protocol/muc#user");

    private final XMPPSession _s;
    /**
     * Null until the first read; items are keyed by key(jid).
     */
    private Map _roster;

    XMPPPersonalStoreService(XMPPSession s) {
        _s = s;
    }

    /** The roster, read once (outside the lock: the reading thread takes it for pushes). */
    private Map roster() throws CollaborationException {
        synchronized (this) {
            if (_roster != null) return _roster;
        }
        Map items = new LinkedHashMap();
        StreamElement q = _s.request(get()).getFirstElement("query", NS_ROSTER);
        for (Iterator i = q.listElements("item").iterator(); i.hasNext();) {
            StreamElement item = (StreamElement) i.next();
            items.put(key(item.getAttributeValue("jid")), item);
        }
        synchronized (this) {
            // If two threads read at once, the first map stored wins and the other is dropped, so
            // every caller holds the same map.
            if (_roster == null) _roster = items;
            return _roster;
        }
    }

    private Packet get() {
        Packet iq = _s.iq(InfoQuery.GET, null);
        _s.element(iq, "query", NS_ROSTER);
        return iq;
    }

    /**
     * Every lookup and update goes through this, so map keys take one form: the address as JID
     * prints it.
     */
    private static String key(String jid) {
        return new JID(jid).toString();
    }

    private static String type(StreamElement item) {
        return item.getFirstElement(MUC_USER) != null ? CONFERENCE : CONTACT;
    }

    /** Roster pushes: kept, and answered. */
    public boolean handle(Packet p) {
        StreamElement q = p.getFirstElement("query", NS_ROSTER);
        // Only roster sets are pushes; answers to the service's own requests are taken by the
        // session before handlers see them.
        if (q == null || !InfoQuery.SET.equals(p.getType())) return false;
        JID from = p.getFrom();
        // the server pushes from no address, the user's own, or, asking, the contact's: all of its own domain
        if (from != null && (p.getTo() == null || !from.getDomain().equalsIgnoreCase(p.getTo().getDomain()))) return false;
        synchronized (this) {
            // Pushes that come before the roster has been read are not stored; the later full read
            // fetches the list from the server.
            for (Iterator i = q.listElements("item").iterator(); _roster != null && i.hasNext();) {
                StreamElement item = (StreamElement) i.next();
                String jid = key(item.getAttributeValue("jid"));
                // Any other subscription value replaces the whole item with a copy, so the cache
                // shares nothing with the packet.
                if ("remove".equals(item.getAttributeValue("subscription"))) _roster.remove(jid);
                else _roster.put(jid, item.copy());
            }
        }
        // The push is acknowledged with an empty result, whether or not it was stored.
        _s.sendQuietly(_s.reply(p));
        return true;
    }

    public PersonalStoreEntry getEntry(String type, String id) throws CollaborationException {
        Map roster = roster();
        synchronized (this) {
            StreamElement item = (StreamElement) roster.get(key(id));
            // A copy is handed out, so edits through the entry leave the cache alone until save.
            // An item of the other type gives null.
            return (item != null && type.equals(type(item))) ? new Entry((StreamElement) item.copy()) : null;
        }
    }

    public Collection getEntries(String type) throws CollaborationException {
        List entries = new ArrayList();
        Map roster = roster();
        synchronized (this) {
            for (Iterator i = roster.values().iterator(); i.hasNext();) {
                StreamElement item = (StreamElement) i.next();
                if (type.equals(type(item))) entries.add(new Entry((StreamElement) item.copy()));
            }
        }
        return entries;
    }

    public PersonalStoreEntry createEntry(String type, String id) throws CollaborationException {
        // The entry exists only locally; nothing is sent until save.
        if (!CONTACT.equals(type) && !CONFERENCE.equals(type)) throw new CollaborationException("no entries of type " + type);
        StreamElement item = _s._sdf.createElementNode(new NSI("item", NS_ROSTER));
        item.setAttributeValue("jid", key(id));
        if (CONFERENCE.equals(type)) item.add(_s._sdf.createElementNode(MUC_USER));
        return new Entry(item);
    }

    /**
     * Conferences only: the rooms of the server's conference service whose name (or address)
     * matches.
     */
    public PersonalStoreEntry[] search(int searchType, String filter, String type) throws CollaborationException {
        if (!CONFERENCE.equals(type)) throw new CollaborationException("no search for entries of type " + type);
        String service = ((XMPPConferenceService) _s.getConferenceService()).service();
        // The filter is quoted literally, and each star opens a gap: "dev*team" becomes
        // \Qdev\E.*\Qteam\E.
        String regex = Pattern.quote(filter).replace("*", "\\E.*\\Q");
        // CONTAINS adds ".*" at both ends, ENDSWITH only in front and STARTSWITH only behind. Any
        // other type must match the whole string, because matches() is used.
        if (searchType == SEARCHTYPE_CONTAINS || searchType == SEARCHTYPE_ENDSWITH) regex = ".*" + regex;
        if (searchType == SEARCHTYPE_CONTAINS || searchType == SEARCHTYPE_STARTSWITH) regex = regex + ".*";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        List found = new ArrayList();
        StreamElement q = _s.get(service, XMPPSession.NS_DISCO_ITEMS).getFirstElement("query", XMPPSession.NS_DISCO_ITEMS);
        for (Iterator i = XMPPSession.children(q, "item").iterator(); i.hasNext();) {
            StreamElement item = (StreamElement) i.next();
            String jid = item.getAttributeValue("jid");
            String name = item.getAttributeValue("name");
            // A room matches on the node of its address or on its name, ignoring case.
            if (p.matcher(new JID(jid).getNode()).matches() || (name != null && p.matcher(name).matches())) {
                // Found rooms come back as unsaved conference entries carrying the room's name.
                Entry e = (Entry) createEntry(CONFERENCE, jid);
                e.setDisplayName(name);
                found.add(e);
            }
        }
        return (PersonalStoreEntry[]) found.toArray(new PersonalStoreEntry[found.size()]);
    }

    public PersonalProfile getProfile() throws CollaborationException {
        Packet iq = _s.iq(InfoQuery.GET, null);
        _s.element(_s.element(iq, "query", "jabber:iq:private"), "sunmsgrpolicy", "sun:xmpp:properties");
        // A missing policy element yields no properties, since children gives an empty list for
        // null.
        StreamElement policy = _s.request(iq).getFirstElement("query", "jabber:iq:private").getFirstElement("sunmsgrpolicy");
        Map values = new HashMap();
        for (Iterator i = XMPPSession.children(policy, "property").iterator(); i.hasNext();) {
            StreamElement property = (StreamElement) i.next();
            Set set = new HashSet();
            for (Iterator j = property.listElements("value").iterator(); j.hasNext();) {
                // Value texts go in a set, so duplicates collapse; a later property of the same
                // name replaces an earlier one.
                set.add(((StreamElement) j.next()).normalizeText());
            }
            values.put(property.getAttributeValue("name"), set);
        }
        // The profile is a snapshot: it gives the value set for a name, or null for an unknown
        // one.
        return name -> (Set) values.get(name);
    }

    /** An entry: a copy of its roster item, stored by save. */
    private class Entry implements PersonalContact, PersonalConference {
        private final StreamElement _item;

        Entry(StreamElement item) {
            _item = item;
        }

        public String getEntryId() {
            return _item.getAttributeValue("jid");
        }

        public String getType() {
            return type(_item);
        }

        public String getDisplayName() {
            return _item.getAttributeValue("name");
        }

        public void setDisplayName(String name) {
            _item.setAttributeValue("name", name);
        }

        public String getAddress() {
            return getEntryId();
        }

        public void setAddress(String address) {
            _item.setAttributeValue("jid", key(address));
        }

        public Collection getGroups() {
            List groups = new ArrayList();
            for (Iterator i = _item.listElements("group").iterator(); i.hasNext();) {
                groups.add(((StreamElement) i.next()).normalizeTrimText());
            }
            return groups;
        }

        public void addToGroup(String group) {
            // Names are compared after trimming, as getGroups reads them, so the same group is not
            // added twice.
            if (getGroups().contains(group)) return;
            StreamElement g = _s._sdf.createElementNode(new NSI("group", NS_ROSTER));
            g.addText(group);
            _item.add(g);
        }

        public void removeFromGroup(String group) {
            for (Iterator i = _item.listElements("group").iterator(); i.hasNext();) {
                StreamElement g = (StreamElement) i.next();
                // Every group element whose trimmed text equals the name is detached.
                if (group.equals(g.normalizeTrimText())) g.detach();
            }
        }

        public void save() throws CollaborationException {
            set((StreamElement) _item.copy());
        }

        public void remove() throws CollaborationException {
            // The removal item carries only the address and subscription remove; name and groups
            // are not needed.
            StreamElement item = _s._sdf.createElementNode(new NSI("item", NS_ROSTER));
            item.setAttributeValue("jid", getEntryId());
            item.setAttributeValue("subscription", "remove");
            set(item);
        }

        /** A roster set of the item; the cache follows the push or, failing that, the result. */
        private void set(StreamElement item) throws CollaborationException {
            Packet iq = _s.iq(InfoQuery.SET, null);
            _s.element(iq, "query", NS_ROSTER).add(item);
            String jid = key(item.getAttributeValue("jid"));
            boolean removal = "remove".equals(item.getAttributeValue("subscription"));
            // The cache gets a copy that is not attached to the iq being sent.
            item = (StreamElement) item.copy();
            // An error answer throws here and leaves the cache unchanged.
            _s.request(iq);
            synchronized (XMPPPersonalStoreService.this) {
                // If the roster was never read, nothing needs updating.
                if (_roster == null) return;
                if (removal) _roster.remove(jid);
                else if (!_roster.containsKey(jid)) _roster.put(jid, item);
            }
        }
    }
}
