/*
 * Keeps one local user's data in memory and in the realm's user settings store. The roster and
 * privacy lists are read lazily on first use, merged with their dynamic versions, cached in fields
 * and guarded by this object's monitor. A writer first takes a per-kind hold through hold(), which
 * other writers wait on, and gives it up in saveRoster/releaseRoster or
 * savePrivacy/releasePrivacy. Packets for an offline user live in the Storage list for its UID;
 * each change is made while synchronized on that list and is followed by Storage.save.
 * sendOfflinePackets later drains that list to the sessions but leaves subscription requests in
 * place.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.format.DateTimeProfileFormat;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;

/**
 * A user of this server: its sessions (BaseUser), its roster, privacy lists and sunmsgr
 * properties from the realm's user settings store, and the packets kept for it while it is
 * offline (Storage). getRoster(session, true) and getPrivacy(true) hold the element for the
 * calling thread until saveRoster/releaseRoster or savePrivacy/releasePrivacy(true).
 */
public class LocalUser extends BaseUser {

    /**
     * Element names used to build an empty roster or privacy query when nothing is stored, and the
     * delay element that forward() adds to packets kept offline.
     */
    static final NSI ROSTER_NAME = new NSI("query", "jabber:iq:roster");
    static final NSI PRIVACY_NAME = new NSI("query", "jabber:iq:privacy");
    static final NSI DELAY_NAME = new NSI("delay", "urn:xmpp:delay");
    /**
     * Key of the sunmsgr properties in the private settings store.
     */
    static final String SUNMSGR = "private_sunmsgr";

    /**
     * Shared formatter for the delay stamp written in forward().
     */
    private static DateTimeProfileFormat _stamp = DateTimeProfileFormat.getInstance(3);

    /**
     * Each cache stays null until its first successful read and is then reused for the life of the
     * object.
     */
    private StreamElement _roster;
    private PrivacyQuery _privacy;
    private StreamElement _privateProperties;
    /**
     * Threads holding write access to the roster and to the privacy query, or null when free;
     * guarded by this object's monitor and signalled by unhold's notifyAll.
     */
    private Thread _rosterOwner, _privacyOwner;

    public LocalUser(String uid, String domainName, String displayName) {
        super(uid, domainName, displayName);
    }

    public LocalUser(String uid, String domainName, String displayName, String email) {
        super(uid, domainName, displayName, email);
    }

    private static UserSettingsStorageProvider store() {
        return RealmManager.getUserSettingsStorageProvider();
    }

    /**
     * Null or blank text gives null, so "nothing stored" and "empty string" are treated alike;
     * other text is trimmed and handed to StreamEndPoint.importElement.
     */
    private static StreamElement parse(String xml) {
        return (xml == null || xml.trim().length() == 0) ? null : StreamEndPoint.importElement(xml.trim());
    }

    /**
     * Takes the roster (privacy false) or privacy hold for this thread. A hold kept by another
     * thread for more than 10 seconds is taken over.
     */
    private synchronized void hold(boolean privacy) {
        Thread me = Thread.currentThread();
        // The deadline is fixed before the loop, so repeated wakeups share one 10 second budget
        // instead of each restarting it.
        long end = System.currentTimeMillis() + 10000;
        Thread o;
        boolean interrupted = false;
        // The loop is needed because wait can return after notifyAll for the other kind, or
        // spuriously. A thread that already holds the hold passes straight through.
        while ((o = privacy ? _privacyOwner : _rosterOwner) != null && o != me) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                Log.warning("User[" + getUID() + "] taking over a hold of " + o.getName());
                break;
            }
            try {
                // wait releases the monitor, which lets the owner's unhold run and notify.
                wait(left);
            } catch (InterruptedException e) {
                // The interrupt is remembered and the wait is retried, so an interrupt does not
                // cut the hold short.
                interrupted = true;
            }
        }
        if (privacy) _privacyOwner = me; else _rosterOwner = me;
        // Restores the interrupt flag that the caught InterruptedException cleared, so the caller
        // still sees it.
        if (interrupted) me.interrupt();
    }

    private synchronized void unhold(boolean privacy) {
        Thread me = Thread.currentThread();
        // Only the owning thread clears a hold; a call from any other thread leaves the hold in
        // place but still wakes the waiters.
        if (privacy && _privacyOwner == me) _privacyOwner = null;
        if (!privacy && _rosterOwner == me) _rosterOwner = null;
        notifyAll();
    }

    // roster

    /**
     * The roster query: with write the live element, held for this thread; otherwise a copy.
     */
    public StreamElement getRoster(StreamEndPoint session, boolean write) {
        // The hold is taken before the synchronized block. A writer must follow with saveRoster or
        // releaseRoster, or later writers wait up to 10 seconds.
        if (write) hold(false);
        synchronized (this) {
            StreamElement r = loadRoster();
            // Readers get a copy, so a writer's changes to the live element and a reader's changes
            // to its element do not show through to each other.
            return write ? r : (StreamElement) r.copy();
        }
    }

    public void releaseRoster() {
        unhold(false);
    }

    public void saveRoster() {
        try {
            String xml;
            synchronized (this) {
                // The text is built under the monitor so that no concurrent roster change is
                // caught midway; the store write happens outside it.
                xml = loadRoster().toString();
                // When reading fails, loadRoster returns a fresh empty query without caching it,
                // so _roster is still null; throwing here stops that empty query from being saved
                // over the stored roster.
                if (_roster == null) throw new IllegalStateException("roster not read");
            }
            store().saveRoster(this, xml);
        } catch (Exception e) {
            Log.error("User[" + getUID() + "] cannot save the roster: " + e);
        } finally {
            // The hold is released whether or not saving worked.
            unhold(false);
        }
    }

    /**
     * The stored roster, with the items of the dynamic roster that it lacks; read once.
     */
    private synchronized StreamElement loadRoster() {
        if (_roster != null) return _roster;
        StreamElement r = null;
        try {
            // Both reads go through parse, so a missing or blank roster gives null.
            r = parse(store().getRoster(this));
            StreamElement d = parse(store().getDynamicRoster(this));
            if (r == null) {
                r = d;
            } else if (d != null) {
                // Only dynamic items whose jid is absent from the stored roster are added. For
                // example, stored a@x with dynamic A@x and b@x adds just b@x, since findItem
                // ignores case.
                for (Iterator i = d.listElements().iterator(); i.hasNext();) {
                    StreamElement item = (StreamElement) i.next();
                    if (findItem(r, item.getAttributeValue("jid")) == null) r.add(item);
                }
            }
        } catch (Exception e) {
            Log.error("User[" + getUID() + "] cannot read the roster: " + e);
            // On a read error an empty query is returned but not cached, so the next call tries
            // the store again.
            return NMS.jso.getDataFactory().createElementNode(ROSTER_NAME, null);
        }
        // When nothing is stored and nothing is dynamic, an empty query is made and cached.
        if (r == null) r = NMS.jso.getDataFactory().createElementNode(ROSTER_NAME, null);
        _roster = r;
        return r;
    }

    private static StreamElement findItem(StreamElement roster, String jid) {
        // A null jid matches nothing, so callers that pass no jid get null or remove nothing.
        if (jid == null) return null;
        for (Iterator i = roster.listElements().iterator(); i.hasNext();) {
            StreamElement item = (StreamElement) i.next();
            if (jid.equalsIgnoreCase(item.getAttributeValue("jid"))) return item;
        }
        return null;
    }

    public synchronized StreamElement getRosterItem(String jid) {
        return findItem(loadRoster(), jid);
    }

    /**
     * Replaces any item for the same jid.
     */
    public synchronized void addRosterItem(String jid, StreamElement item) {
        // Removing first keeps at most one item per jid, with case ignored. Both calls run under
        // the same monitor, so no other thread sees the roster between them.
        removeRosterItem(jid);
        loadRoster().add(item);
    }

    public synchronized void removeRosterItem(String jid) {
        StreamElement old = findItem(loadRoster(), jid);
        if (old != null) _roster.remove(old);
    }

    // privacy

    /**
     * The privacy query: with write the live element, held for this thread; otherwise a copy.
     */
    public PrivacyQuery getPrivacy(boolean write) {
        if (write) hold(true);
        synchronized (this) {
            PrivacyQuery q = loadPrivacy();
            // Same pattern as getRoster: writers get the live, held query and readers get a copy.
            return write ? q : (PrivacyQuery) q.copy();
        }
    }

    public void releasePrivacy(boolean write) {
        // A read-only caller took no hold, so passing false releases nothing.
        if (write) unhold(true);
    }

    public void savePrivacy() {
        try {
            String xml;
            synchronized (this) {
                xml = loadPrivacy().toString();
                // Same guard as in saveRoster: after a read error the uncached empty query is not
                // written to the store.
                if (_privacy == null) throw new IllegalStateException("privacy lists not read");
            }
            store().savePrivacy(this, xml);
        } catch (Exception e) {
            Log.error("User[" + getUID() + "] cannot save the privacy lists: " + e);
        } finally {
            unhold(true);
        }
    }

    /**
     * The stored lists, with the dynamic lists that it lacks; read once.
     */
    private synchronized PrivacyQuery loadPrivacy() {
        if (_privacy != null) return _privacy;
        PrivacyQuery q = null;
        try {
            q = (PrivacyQuery) parse(store().getPrivacy(this));
            PrivacyQuery d = (PrivacyQuery) parse(store().getDynamicPrivacy(this));
            if (q == null) {
                q = d;
            } else if (d != null) {
                // Dynamic lists are added only under names the stored query lacks, so a stored
                // list wins over a dynamic one of the same name.
                for (Iterator i = d.listPrivacyLists().iterator(); i.hasNext();) {
                    PrivacyList l = (PrivacyList) i.next();
                    if (q.getPrivacyList(l.getName()) == null) q.add(l);
                }
            }
        } catch (Exception e) {
            Log.error("User[" + getUID() + "] cannot read the privacy lists: " + e);
            // As with the roster, the empty query made after a read error is not cached.
            return (PrivacyQuery) NMS.jso.getDataFactory().createElementNode(PRIVACY_NAME, PrivacyQuery.class);
        }
        if (q == null) q = (PrivacyQuery) NMS.jso.getDataFactory().createElementNode(PRIVACY_NAME, PrivacyQuery.class);
        _privacy = q;
        return q;
    }

    /**
     * Makes the named list, read through PrivacyHandler.buildQuery, the session's active list.
     */
    public void activatePrivacyList(String name, ClientSession session) throws Exception {
        // The list is taken from a copy of the privacy query, rebuilt through
        // PrivacyHandler.buildQuery for this session. getPrivacyList gives null for an unknown
        // name, as loadPrivacy relies on, and that null leaves the session with no active list.
        PrivacyQuery q = PrivacyHandler.buildQuery(getPrivacy(false).toString(), session);
        session.setActivePrivacyList(q.getPrivacyList(name));
    }

    public void deactivatePrivacyList(ClientSession session) {
        session.setActivePrivacyList(null);
    }

    /**
     * Whether another session of this user has the named list active.
     */
    public boolean isPrivacyListInUse(String name, ClientSession session) {
        // A null name ends the loop at once and gives false. The caller's own session is skipped.
        for (Iterator i = sessionsIterator(); name != null && i.hasNext();) {
            StreamEndPoint s = (StreamEndPoint) i.next();
            PrivacyList pl = s.getActivePrivacyList();
            if (s != session && pl != null && name.equals(pl.getName())) return true;
        }
        return false;
    }

    /**
     * A new client session starts with the default privacy list active.
     */
    public void addSession(StreamEndPoint session) {
        // The session is registered first. A failed activation is only logged, so the session
        // stays added without an active list.
        super.addSession(session);
        // Reads a copy of the privacy query and takes no hold.
        String def = getPrivacy(false).getDefault();
        if (session instanceof ClientSession && def != null && def.length() > 0) {
            try {
                activatePrivacyList(def, (ClientSession) session);
            } catch (Exception e) {
                Log.error("User[" + getUID() + "] cannot activate privacy list " + def + ": " + e);
            }
        }
    }

    // sunmsgr properties (jabber:iq:private)

    public synchronized void setPrivateProperties(StreamElement e) {
        // A copy is stored, so later changes to the caller's element do not alter the cached
        // properties.
        _privateProperties = (StreamElement) e.copy();
    }

    /**
     * The last properties set, else the stored ones, else the dynamic ones; a copy, or null.
     */
    public synchronized StreamElement getPrivateProperties(StreamEndPoint session) throws Exception {
        if (_privateProperties == null) {
            // When both stores give null, the field stays null and the store is asked again on the
            // next call.
            _privateProperties = parse(store().getPrivateSettings(this, SUNMSGR));
            if (_privateProperties == null)
                _privateProperties = parse(store().getDynamicPrivateSettings(this, SUNMSGR));
        }
        // A copy is returned so callers cannot change the cache.
        return (_privateProperties == null) ? null : (StreamElement) _privateProperties.copy();
    }

    // packets kept while offline

    private static boolean isSubscribe(Packet p) {
        // Only presence of type subscribe counts; other presence packets and all messages are kept
        // as ordinary offline packets.
        return (p instanceof Presence) && Presence.SUBSCRIBE.equals(p.getType());
    }

    private static String bare(JID jid) {
        return (jid == null) ? null : jid.toBareJID().toString();
    }

    /**
     * Keeps a packet BaseUser.send could not deliver: a subscription request as the stored
     * request of its sender, anything else stamped with the time. Returns 0 (stored).
     */
    int forward(Packet p, BaseUser sender) {
        // Subscription requests skip the delay stamp and are filed per sender, so a repeated
        // request replaces the earlier one instead of piling up.
        if (isSubscribe(p)) {
            addStoredSubscription(p.getFrom(), p);
            return 0;
        }
        // A copy is stored so the delay element is not added to the caller's packet.
        Packet copy = (Packet) p.copy();
        StreamElement delay = NMS.jso.getDataFactory().createElementNode(DELAY_NAME, null);
        delay.setAttributeValue("from", NMS.getName());
        delay.setAttributeValue("stamp", _stamp.format(new Date()));
        copy.add(delay);
        // The list from Storage is the lock for every offline-packet change of this user; adding
        // and saving under it keeps the saved state in step with the list.
        List l = Storage.get(getUID());
        synchronized (l) {
            l.add(copy);
            Storage.save(getUID(), l);
        }
        Log.debug("User[" + getUID() + "] stored offline: " + copy);
        return 0;
    }

    /**
     * The subscription request from jid (as bare JID) replaces any earlier one.
     */
    public void addStoredSubscription(JID jid, Packet p) {
        Packet copy = (Packet) p.copy();
        // The sender is stored as a bare JID, so requests from different resources of one contact
        // replace one another.
        copy.setFrom(jid.toBareJID());
        List l = Storage.get(getUID());
        synchronized (l) {
            // Any earlier request from the same bare JID is dropped first, with case ignored.
            removeSubscriptions(l, bare(jid));
            l.add(copy);
            Storage.save(getUID(), l);
        }
    }

    public boolean hasStoredSubscription(JID jid) {
        List l = Storage.get(getUID());
        synchronized (l) {
            for (Iterator i = l.iterator(); i.hasNext();) {
                Packet p = (Packet) i.next();
                // Bare JIDs are compared ignoring case; jid is needed here, because its bare form
                // is the receiver of equalsIgnoreCase.
                if (isSubscribe(p) && bare(jid).equalsIgnoreCase(bare(p.getFrom()))) return true;
            }
        }
        return false;
    }

    public boolean deleteStoredSubscription(JID jid) {
        return deleteStoredSubscription(bare(jid));
    }

    public boolean deleteStoredSubscription(String jid) {
        List l = Storage.get(getUID());
        synchronized (l) {
            boolean b = removeSubscriptions(l, jid);
            // The store is rewritten only when something was removed.
            if (b) Storage.save(getUID(), l);
            return b;
        }
    }

    private static boolean removeSubscriptions(List l, String jid) {
        boolean b = false;
        for (Iterator i = l.iterator(); i.hasNext();) {
            Packet p = (Packet) i.next();
            // A null jid removes nothing. Removal goes through the iterator so the list can change
            // while it is being walked.
            if (isSubscribe(p) && jid != null && jid.equalsIgnoreCase(bare(p.getFrom()))) {
                i.remove();
                b = true;
            }
        }
        return b;
    }

    /**
     * Hands the stored packets to the user's sessions. Subscription requests stay stored until
     * they are answered.
     */
    public void sendOfflinePackets() {
        // Packets to deliver are gathered under the list's lock and sent after it is released, so
        // sending does not run while the lock is held.
        List out = new LinkedList();
        List l = Storage.get(getUID());
        synchronized (l) {
            for (Iterator i = l.iterator(); i.hasNext();) {
                Packet p = (Packet) i.next();
                if (isSubscribe(p)) {
                    // Subscription requests stay in the list; a copy is sent so that delivery does
                    // not change the stored packet.
                    out.add(p.copy());
                } else {
                    // Other packets leave the list and are sent as they are.
                    out.add(p);
                    i.remove();
                }
            }
            // The list is saved once after the walk, even when nothing was removed.
            Storage.save(getUID(), l);
        }
        for (Iterator i = out.iterator(); i.hasNext();) {
            Packet p = (Packet) i.next();
            try {
                if (isSubscribe(p)) {
                    // Subscription requests go to every session through broadcast. Other packets
                    // are addressed to the user's JID and passed to send.
                    broadcast(p);
                } else {
                    p.setTo(getJID());
                    send(p);
                }
            } catch (StreamException e) {
                Log.printStackTrace(e);
                // A failed ordinary packet goes back to the end of the stored list and is saved,
                // to be tried again later. A failed subscription request needs no re-adding,
                // because it never left the list.
                if (!isSubscribe(p)) {
                    synchronized (l) {
                        l.add(p);
                        Storage.save(getUID(), l);
                    }
                }
            }
        }
    }
}
