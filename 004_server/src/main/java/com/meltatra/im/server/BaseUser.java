package com.meltatra.im.server;

import com.sun.im.service.util.Worker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.x.core.PrivacyList;

public class BaseUser extends IMPrincipal {
    /**
     * Shared by every user and keyed by a bare uid or "uid/resource"; each value lists the
     * listeners waiting for presence under that key. Empty lists are dropped from the map.
     */
    static Hashtable _latentSubscriptions = new Hashtable();

    // sessions keyed by resource
    Hashtable resources = new Hashtable();
    // the session with the highest priority
    StreamEndPoint activeSession;

    ArchiveProviders _archive = ArchiveProviders.getArchiveProvider();

    public BaseUser(String uid, String domainName, String displayName) {
        super(uid, domainName, displayName);
        Log.debug("User[" + getUID() + "] created " + this.hashCode());
    }

    public BaseUser(String uid, String domainName, String displayName,
            String email) {
        super(uid, domainName, null, displayName, email);
        Log.debug("User[" + getUID() + "] created " + this.hashCode());
    }

    public BaseUser(String uid, String domainName) {
        super(uid, domainName);
        Log.debug("User[" + getUID() + "] created " + this.hashCode());
    }

    private String getProperty(String prop, String _default) {
        String p = getProperty(prop);
        return (p != null) ? p : _default;
    }

    public Iterator sessionsIterator() {
        return resources.values().iterator();
    }

    /**
     * Returns true if this user is logged on.
     */
    public boolean isLoggedOn() {
        return resources.size() > 0;
    }

    /**
     * Add an EndPointListener (usually a user) to our list of people who
     * can see us.
     */
    public synchronized void addListener(EndPointListener listener) {
        // Each current session gets the listener under its own resource key, then is either
        // notified directly or filtered through the active privacy list.
        Iterator iter = sessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint)iter.next();
            String resource = s.getJID().getResource();
            // add latent listener <from>/<resource>
            if ((resource != null) && (resource.length() > 0)) {
                addLatentSubscription(getUID() + "/" + resource, listener);
            } else {
                // add latent listener <from>
                addLatentSubscription(getUID(), listener);
            }
            Log.debug("User[" + getUID() + "] add listener: "
                    + listener.getJID());
            PrivacyList pl = s.getActivePrivacyList();
            // Privacy lists are applied only to LocalUser instances that have an active list;
            // everyone else is notified unconditionally.
            if ((pl != null) && (this instanceof LocalUser)) {
                // get presence from s because it's  current. This
                // presence may not be the presence in the cache if cache is
                // stale
                Presence p = (Presence) s.getPresence();
                // The privacy check needs a presence packet even before the session has sent one.
                // A stored presence is copied so that setting the addresses below leaves the
                // session's own presence unchanged.
                if (p == null) {
                    p = (Presence) s.getDataFactory().createPacketNode(
                            PresenceHandler.NAME,
                            (presenceClass == null)? (presenceClass = classForName("org.jabberstudio.jso.Presence")) :
                                    presenceClass);
                } else {
                    p = (Presence) p.copy();
                }
                if (p.getFrom() == null) {
                    p.setFrom(s.getJID());
                }
                p.setTo(listener.getJID());
                if (PrivacyHandler.evaluate(p, (LocalUser) this, pl, false)) {
                    addListenerAndNotify(s, listener);
                } else {
                    // A listener blocked by privacy is told this session is unavailable instead of
                    // being added.
                    try {
                        listener.send(s.getUnavailablePresence());
                    } catch (StreamException se) {
                        Log.printStackTrace(se);
                    }
                }
            } else {
                addListenerAndNotify(s, listener);
            }
        }
        // With no sessions at all, the listener still learns the user is offline.
        if (!sessionsIterator().hasNext()) {
            try {
                listener.send(PresenceHandler.getUnavailable(getJID()));
            } catch (StreamException se) {
                Log.printStackTrace(se);
            }
        }
        // The bare-uid entry is always recorded, even when sessions exist, so sessions opened
        // later can pick the listener up in reloadLatentListeners.
        addLatentSubscription(getUID(), listener);
    }

    private synchronized void addLatentSubscription(String jid,
            EndPointListener listener) {
        Log.debug("User[" + getUID() + "] add latent subscription from: "
                + listener.getJID() + " to " + jid);
        // Removing before adding keeps at most one entry per listener and moves a repeated
        // listener to the end.
        List l = (List) _latentSubscriptions.get(jid);
        if (l == null) {
            l = new LinkedList();
            l.remove(listener);
            l.add(listener);
            _latentSubscriptions.put(jid, l);
        } else {
            l.remove(listener);
            l.add(listener);
        }
    }

    private synchronized void removeLatentSubscription(String jid,
            EndPointListener listener) {
        List l = (List) _latentSubscriptions.get(jid);
        if (l != null) {
            l.remove(listener);
            if (l.size() == 0) {
                _latentSubscriptions.remove(jid);
            }
        }
    }

    /**
     * Remove an entry from our subscribers list.
     *
     * @param listener the endpoint that is removed from our list
     */
    public synchronized void removeListener(EndPointListener listener) {
        Iterator iter = sessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint)iter.next();
            String resource = s.getJID().getResource();
            // remove latent listener <from>/<resource>
            if ((resource != null) && (resource.length() > 0)) {
                removeLatentSubscription(getUID() + "/" + resource, listener);
            } else {
                // remove latent listener <from>
                removeLatentSubscription(getUID(), listener);
            }
            Log.debug("User[" + getUID() + "] remove listener: "
                    + listener.getJID());
            removeListenerAndNotify(s, listener);
        }
        // Mirrors addListener: the bare-uid entry is dropped even when the user has no sessions.
        removeLatentSubscription(getUID(), listener);
    }

    /**
     * Add a client (aka PacketWriter) to this session's resources. If the
     * resource is already in use by another session, that session is closed.
     *
     * @param session a client XMPPSession
     */
    public void addSession(StreamEndPoint session) {
        String resource = session.getJID().getResource();
        Log.debug("User[" + getUID() + "] new session: " + resource + " "
                + this.hashCode());
        // An empty resource looks up the map entry stored under "".
        StreamEndPoint existing = (StreamEndPoint) resources.get((resource == null) ? "" : resource);
        if ((existing != null) && (existing != session)) {
            Log.debug("User[" + getUID() + "] kissing old session goodbye: "
                    + resource);
            // The displaced session gets a stream "conflict" error before it is closed; the new
            // session then takes over the resource.
            existing.sendStreamError("conflict");
            existing.close();
        }
        // put the latest session in; a session without a resource (a component) under ""
        resources.put((resource == null) ? "" : resource, session);
        if (session instanceof ClientSession) ArchiveProviders.archiveEvent("login", null, getUID());

        // the incoming session becomes the active one if there is none
        // yet or its priority is at least that of the current one
        if ((activeSession == null)
                || (activeSession.getPriority() <= session.getPriority())) {
            activeSession = session;
            Log.debug("User[" + getUID() + "] active session: "
                    + activeSession.getJID().getResource() + " "
                    + this.hashCode());
        }
    }

    /**
     * Give this session a new resource-id, if it is registered under its
     * current one.
     */
    public void renameSession(StreamEndPoint session, String newResource) {
        String oldResource = session.getJID().getResource();
        StreamEndPoint existing = (StreamEndPoint) resources.get((oldResource == null) ? "" : oldResource);

        // Only renamed when something is registered under the old resource; the map entry is moved
        // before the session's JID is rewritten.
        if (existing != null) {
            // remove session with oldResource from list
            resources.remove((oldResource == null) ? "" : oldResource);
            // put the session in using new resource
            resources.put(newResource, session);
            JID jid = session.getJID();
            session.setJID(new JID(jid.getNode(), jid.getDomain(), newResource));
        }
    }

    /**
     * Enumeration of available sessions
     *
     * @return An Iterator
     */
    public Iterator availableSessionsIterator() {
        // Returns a separate list, so later changes to resources do not disturb callers iterating
        // it.
        LinkedList l = new LinkedList();
        Iterator iter = sessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint session = (StreamEndPoint)iter.next();
            Presence p = session.getPresence();
            Log.debug("User[" + getUID() + "] resource="
                    + session.getJID().getResource() + " presence=" + p);
            if (p != null) {
                // type is null = available presence
                if (p.getType() == null) {
                    l.add(session);
                }
            }

        }
        return l.iterator();
    }

    /**
     * Remove a resource from our list of resources.
     *
     * @param session a client XMPPSession
     */
    public void removeSession(StreamEndPoint session) {
        Log.debug("User[" + getUID() + "] closing session: "
                + session.getJID().getResource());
        String resource = session.getJID().getResource();
        resources.remove((resource == null) ? "" : resource);
        resetActiveSession();
        if (session instanceof ClientSession) ArchiveProviders.archiveEvent("logout", null, getUID());
    }

    /**
     * Picks the highest priority among available sessions; on equal priority the later one wins
     * only if it is more available. If no session is available, activeSession becomes null even
     * though sessions may remain.
     */
    void resetActiveSession() {
        StreamEndPoint newActiveSession = null;
        Iterator iter = availableSessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint)iter.next();
            if (newActiveSession == null) {
                newActiveSession = s;
            } else if (newActiveSession.getPriority() < s.getPriority()) {
                newActiveSession = s;
            } else if (newActiveSession.getPriority() == s.getPriority()) {
                if (s.isMoreAvailableThan(newActiveSession.getPresence())) {
                    newActiveSession = s;
                }
            }
        }
        activeSession = newActiveSession;
        if (activeSession != null) {
            Log.debug("User[" + getUID() + "] active session: "
                + activeSession.getJID().getResource());
        }
    }

    /**
     * Return the active session.
     */
    public StreamEndPoint getSession() {
        if (activeSession == null) {
            Log.debug("User[" + getUID() + "] no active session" + " "
                    + this.hashCode());
        }
        return activeSession;
    }

    /**
     * Return the session for this user specific to this resource
     */
    public StreamEndPoint getSession(String resource) {
        StreamEndPoint session;
        // A null or empty resource means "the active session", which may be null.
        if ((resource == null) || (resource.length() == 0)) {
            session = activeSession;
        } else {
            session = (StreamEndPoint) resources.get(resource);
        }
        return session;
    }

    public boolean hasSession(String resource) {
        // Unlike getSession, an empty resource never counts as a session.
        if ((resource == null) || (resource.length() == 0)) {
            return false;
        }
        StreamEndPoint session = (StreamEndPoint) resources.get(resource);
        return (session != null);
    }

    /**
     * Send a packet to this user. The packet's state will be examined, if it's
     * to be delivered to a particular resource, it will be sent out on that
     * resource.
     * 
     * returns 1 if the packet was written to a session, otherwise the
     * status of forwarding it, or 2 if it could not be delivered.
     */
    public int send(Packet packet) throws StreamException {
        // The packet must carry a to address; its resource decides which session is targeted.
        return send(packet, null, packet.getTo().getResource(), null);
    }

    /**
     * Send a packet to this user along with the sender's info
     */
    public int send(Packet packet, BaseUser sender) throws StreamException {
        return send(packet, sender, packet.getTo().getResource(), null);
    }

    /**
     * Send a packet to this user. The packet's state will be examined, if it's
     * to be delivered to a particular resource, it will be sent out on that
     * resource.
     * 
     * returns 1 if the packet was written to a session, otherwise the
     * status of forwarding it, or 2 if it could not be delivered.
     */
    public int send(Packet packet, MonitorTransaction transaction)
            throws StreamException {
        return send(packet, null, packet.getTo().getResource(), transaction);
    }

    /**
     * Send a packet to this user along with the sender's info, and tie it to a
     * MonitorTransaction
     */
    public int send(Packet packet, BaseUser sender,
            MonitorTransaction transaction) throws StreamException {
        return send(packet, sender, packet.getTo().getResource(), transaction, null);
    }
    public int send(Packet packet, BaseUser sender,
            MonitorTransaction transaction, Worker worker) throws StreamException {
        return send(packet, sender, packet.getTo().getResource(), transaction, worker);
    }
    /**
     * Send a packet to this user along with the sender's info, and also to the
     * resource passed in.
     */
    public int send(Packet packet, BaseUser sender, String resource)
            throws StreamException {
        return send(packet, sender, resource, null);
    }

    public int send(Packet packet, BaseUser sender, String resource,
            MonitorTransaction transaction) throws StreamException {
        return send(packet, sender, resource, transaction, null);
    }

    public int send(Packet packet, BaseUser sender, String resource,
            MonitorTransaction transaction, Worker worker) throws StreamException {
        StreamEndPoint s;
        // A non-empty resource selects that exact session; otherwise the active session is used
        // only if its presence is known and available.
        if ((resource != null) && (resource.length() > 0)) {
            s = getSession(resource);
        } else {
            s = getSession();
            // the active session is only used if its presence is known
            // and available
            if (s != null) {
                if ((s.getPresence() == null)
                        || (s.getPresence().getType() != null)) {
                    s = null;
                }
            }
        }
        Packet.Type pType = packet.getType();
        if ((s != null) && ((s.isAvailable())
                || ((packet instanceof InfoQuery) && (InfoQuery.RESULT
                        .equals(pType) || (Packet.ERROR.equals(pType)))))) {
            // iq results and errors are sent to the session even
            // when it is not available
            packet.setTo(s.getJID());
            s.send(s.duplicate(packet), transaction, worker);
            return 1;
        }

        // look up the sender from the packet's from address
        if (sender == null) {
            try {
                sender = RealmManager.getUser(packet.getFrom().toBareJID()
                        .toString());
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }

        // Packets still "worth" delivering later are subscription presences and messages whose
        // type is not chat or groupchat (an untyped message counts) and that carry no IBB or
        // groupchat-user extension. Everything else is dropped with status 2.
        boolean worthlessIfStale = true;
        if ((packet instanceof Presence)
                && ((pType != null) && (Presence.SUBSCRIBE.equals(pType)
                        || Presence.SUBSCRIBED.equals(pType)
                        || Presence.UNSUBSCRIBE.equals(pType) || Presence.UNSUBSCRIBED
                        .equals(pType)))) {
            worthlessIfStale = false;
        }
        if ((packet instanceof Message)
                && !Message.CHAT.equals(pType)
                && !Message.GROUPCHAT.equals(pType)
                && (packet.getExtension(IBBHandler.NAMESPACE) == null)
                && (packet.getExtension(GroupChatHandler.NAMESPACE_USER) == null)) {
            worthlessIfStale = false;
        }
        if (!worthlessIfStale) {
            int status = forward(packet, sender);
            // Only a forward that returns 2 ends the transaction as failed.
            if (transaction != null) {
                if (status == 2) {
                    transaction.stop(false);
                } else {
                    transaction.stop(true);
                }
            }
            return status;
        } else {
            // Dropped stale packets still end the transaction as successful.
            if (transaction != null) {
                transaction.stop(true);
            }
            return 2;
        }
    }

    /**
     * Here there is nowhere to forward to, so the result is always 2 (undeliverable).
     */
    int forward(Packet p, BaseUser sender) {
        // no place to forward this packet
        Log.debug("User[" + getUID() + "] failed to deliver: " + p);
        return 2;
    }

    /**
     * Send a packet out to all resources of this user.
     */
    public void broadcast(Packet packet) {
        broadcast(packet, null);
    }

    /**
     * Send a packet out to all available sessions of this user except
     * <code>except</code>
     *
     * @param packet the packet to send
     * @param except the session that will not receive the packet
     */
    public void broadcast(Packet packet, StreamEndPoint except) {
        // Only available sessions receive the packet. The shared packet's to address is rewritten
        // per session and ends up holding the last recipient's JID.
        Iterator sessions = availableSessionsIterator();
        while (sessions.hasNext()) {
            StreamEndPoint session = (StreamEndPoint)sessions.next();
            if ((except == null) || !session.equals(except)) {
                packet.setTo(session.getJID());
                session.send(session.duplicate(packet));
            }
        }
    }

    /**
     * Return the current Presence from the default resource.
     */
    public Presence getPresence() {
        Presence p = null;
        if (activeSession != null) {
            p = activeSession.getPresence();
        }
        return p;
    }

    /**
     * Re-applies the listeners waiting under this session's full JID and under the bare uid,
     * rechecking privacy for each. Allowed listeners are added and notified; blocked ones are
     * removed and told the session is unavailable.
     */
    void reloadLatentListeners(StreamEndPoint session) {
        PrivacyList pl = session.getActivePrivacyList();
        Iterator i;
        List l;
        //  get presence from session because it's  current. This
        // presence may not be the presence in the cache if cache is
        // stale
        Presence p = session.getPresence();
        if (p == null) {
            p = (Presence) session.getDataFactory().createPacketNode(
                    PresenceHandler.NAME,
                    (presenceClass == null)? (presenceClass = classForName("org.jabberstudio.jso.Presence")) :
                            presenceClass);
        } else {
            p = (Presence) p.copy();
        }

        // Unlike addListener, from is always overwritten with the session JID.
        p.setFrom(session.getJID());
        Log.debug("User[" + getUID()
                + "] ReloadLatentListener new pl =  " + pl);
        l = (List) _latentSubscriptions.get(session.getJID().toString());
        if (l != null) {
            i = l.iterator();
            while (i.hasNext()) {
                EndPointListener epl = (EndPointListener) i.next();
                if ((pl != null) && (this instanceof LocalUser)) {
                    p.setTo(epl.getJID());
                    if (PrivacyHandler.evaluate(p, (LocalUser) this, pl, false)) {
                        addListenerAndNotify(session, epl);
                    } else {
                        removeListenerAndNotify(session, epl);
                    }
                } else {
                    addListenerAndNotify(session, epl);
                }
            }
        }
        l = (List) _latentSubscriptions.get(getUID());
        if (l != null) {
            i = l.iterator();
            while (i.hasNext()) {
                EndPointListener epl = (EndPointListener) i.next();
                if ((pl != null) && (this instanceof LocalUser)) {
                    p.setTo(epl.getJID());
                    if (PrivacyHandler.evaluate(p, (LocalUser) this, pl, false)) {
                        addListenerAndNotify(session, epl);
                    } else {
                        removeListenerAndNotify(session, epl);
                    }
                } else {
                    addListenerAndNotify(session, epl);
                }
            }
        }

    }

    /*
     * add listener and send latest presence
     */
    private void addListenerAndNotify(StreamEndPoint session,
            EndPointListener epl) {
        // A session is never made a listener of itself.
        if (!session.equals(epl)) {
            // add listener if we have not done it in the past
            if (session.addListener(epl)) {
                // send latest presence to the listener
                Presence p = session.getPresence();
                // Nothing is sent while the session has no presence yet.
                if (p != null) {
                    try {
                        epl.send(p);
                    } catch (StreamException se) {
                        Log.printStackTrace(se);
                    }
                }
            }
        }
    }

    /*
     * remove listener and send unavailable presence
     */
    private void removeListenerAndNotify(StreamEndPoint session,
            EndPointListener epl) {
        // remove listener if it was registered
        if (session.removeListener(epl)) {
            // tell an available epl that the session is now unavailable to it
            if (epl.isAvailable()) {
                try {
                    epl.send(session.getUnavailablePresence());
                } catch (StreamException se) {
                    Log.printStackTrace(se);
                }
            }
        }
    }

    /**
     * Get the <code>Class</code> object associated with the class or interface
     * with the given string name.
     * 
     * <p>
     * This converts the exception when a named class is not found into a
     * {@link NoClassDefFoundError}.
     * 
     * @param name
     *            The fully qualified name of the desired class.
     * @return The <code>Class</code> object for the class with the specified
     *         name.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // The ClassNotFoundException is kept as the cause of the error.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
    
    /**
     * Filled lazily by the presence-building code. Concurrent first uses may each look it up, but
     * they store the same class.
     */
    static Class presenceClass;

}
