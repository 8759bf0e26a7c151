package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimerTask;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.util.IdentityGenerator;

/**
 * Represents an XMPP entity that is capable of receiving Packets. An EndPoint
 * is normally bound to a single JID and may notify EndPointListener(s).
 */
public class EndPoint {

    public EndPoint(JID jid) {
        this._jid = jid;
        Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] created");
    }

    public EndPoint(String jid) {
        this._jid = new JID(jid);
        Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] created");
    }

    /**
     * Leaves _jid null; getName, getFQName and getUID throw NullPointerException until setJID is
     * called.
     */
    public EndPoint() {
    }

    /**
     * Sets the context of a specific DomainManager instance.
     * 
     * @param key
     *            the DomainManager's priority
     * @param context
     *            the context to be stored.
     */

    void setContext(String key, Object context) {
        // One context per DomainManager priority; a later put with the same key replaces the
        // earlier one.
        _contexts.put(key, context);
    }

    /**
     * Returns the context of a specific DomainManager instance.
     * 
     * @param key
     *            the DomainManager's priority.
     */
    Object getContext(String key) {
        return _contexts.get(key);
    }

    /**
     * Notifies with this EndPoint's own JID as the from address and echo allowed.
     */
    public void notify(Packet packet) throws StreamException {
        notify(packet, null, _jid, true);
    }

    public void notify(Packet packet, Object sender, JID from)
            throws StreamException {
        notify(packet, sender, from, true);
    }

    /**
     * Notifies all of the listeners of a packet. If the <code> sender</code>
     * parameter is not null, and the <code> echo</code> parameter is false, the
     * packet will not be sent to the listener that matches the <code> sender
     * </code>.
     * 
     * @param packet
     *            the packet to send
     * @param sender
     *            the originator of the packet
     * @param echo
     *            whether the EndPoint can echo messages back to itself
     * 
     * @param from
     *            the JID set as the sender of the notified packets
     */

    static int _statsCntListeners = 0;
    /**
     * Guards _statsCntListeners, the total number of listeners across all EndPoint instances.
     */
    static Object _statsLock = new Object();

    /**
     * Packets are classified once before the loop: an IBB open inside an InfoQuery, any other IBB
     * element outside Presence, or a sun attachment inside a Message. Every other listener gets
     * its own copy addressed to its JID, with from set to the given value.
     */
    synchronized public void notify(Packet packet, Object sender, JID from,
            boolean echo) throws StreamException {

        boolean isIBBOpenPacket = false;
        boolean isIBBOtherPacket = false;
        boolean isSunAttachPacket = false;
        StreamElement element = null;
        String sid = null;
        List cleanupList = null;

        if (packet instanceof InfoQuery
                && (element = packet.getFirstElement("open",
                        IBBHandler.NAMESPACE)) != null) {
            isIBBOpenPacket = true;
            sid = element.getAttributeValue("sid");
            cleanupList = new ArrayList();
        } else if (packet instanceof Presence) {
            // presence packets are never treated as IBB packets
        } else if ((element = packet.getFirstElement(null,
                IBBHandler.NAMESPACE)) != null) {
            isIBBOtherPacket = true;
        } else if (packet instanceof Message
                && (element = packet
                        .getFirstElement(IBBHandler.SUN_ATTACH_NAME)) != null) {
            isSunAttachPacket = true;
            // The sid list is comma separated and the loop keeps only the last token, so "a,b,c"
            // yields sid "c"; empty text leaves sid null.
            String sid_list = element.normalizeTrimText();
            StringTokenizer st = new StringTokenizer(sid_list, ",");
            while (st.hasMoreTokens()) {
                sid = st.nextToken();
            }
        }
        Log.debug("EndPoint[" + _jid + "] notify " + _listeners.size()
                + " listener(s): " + packet);
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            EndPointListener s = (EndPointListener) i.next();

            // The sender is skipped only when echo is false; with echo true it also receives its
            // own packet.
            if (sender != null && s.equals(sender) && !echo) {
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode()
                        + "]] echo blocked for " + s.getJID());
                continue;
            }
            if ((s instanceof StreamEndPoint) && isIBBOtherPacket) {
                Log.debug("[EndPoint] process a IBB packet");
                ((StreamEndPoint) s).processIBBPacket(s.duplicate(packet),
                        from, element);
            } else if ((s instanceof StreamEndPoint) && isSunAttachPacket) {
                Log.debug("[EndPoint] process a sun attachment packet");
                ((StreamEndPoint) s).processSunAttachPacket(
                        s.duplicate(packet), from, sid);
            } else {
                // Listeners still held as strangers never receive unavailable presence.
                if (_strangers.contains(s) && packet instanceof Presence
                        && Presence.UNAVAILABLE.equals(packet.getType()))
                    continue;
                Packet p = s.duplicate(packet);
                // A listener refuses a packet by returning null from duplicate, and is then
                // skipped.
                if (p == null)
                    continue;
                if ((s instanceof StreamEndPoint) && isIBBOpenPacket) {
                    Log.debug("EndPoint[" + _jid + "] IBB open " + s.getJID());
                    ((StreamEndPoint) s).processIBBOpenPacket(from, sid);
                    // The open packet keeps the stream sid as its ID instead of a generated one,
                    // and the listener is queued for the delayed cleanup below. cleanupList is
                    // non-null here because it is created only for IBB open packets.
                    p.setID(sid);
                    cleanupList.add(s);
                } else {
                    // generate a unique id for the packet
                    p.setID(getUniqueID(p.getLocalName()));
                }
                p.setTo(s.getJID());
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode()
                        + "]] notifying " + s.getJID() + " instance of "
                        + s.getClass());
                p.setFrom(from);
                s.send(p);
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode()
                        + "]] notified " + s.getJID());
            }
        }

        if (isIBBOpenPacket) {
            final java.util.Timer t = new java.util.Timer(true);
            class CleanupThread extends TimerTask {

                List list;
                String id;

                public CleanupThread(List l, String s) {
                    list = l;
                    id = s;
                }

                public void run() {
                    Log.debug("[EndPoint] Invoking the clean up of IBB streams.");
                    Iterator itr = list.iterator();
                    while (itr.hasNext()) {
                        ((StreamEndPoint) itr.next()).removeIBBStream(id);
                    }
                    t.cancel();
                }
            }
            // Ten seconds (10000 ms) after an IBB open, every StreamEndPoint that received it
            // drops the stream with this sid. Each open creates its own daemon Timer, so the task
            // never keeps the JVM alive.
            t.schedule(new CleanupThread(cleanupList, sid), 10000);
        }
    }

    synchronized public void notify(Packet packet, Object sender)
            throws StreamException {
        notify(packet, sender, _jid, true);
    }

    /**
     * Returns the local JID bound to this EndPoint.
     */
    public JID getJID() {
        return _jid;
    }

    /**
     * Sets the EndPoint's local JID. No change listeners are notified if the
     * value is modified.
     * 
     * @param jid
     *            the JID to bind to this EndPoint
     */
    public void setJID(JID jid) {
        _jid = jid;
    }

    /**
     * Adds an EndPointListener. This is always done on new connections /
     * session
     * 
     * @param l
     *            the EndPointListener
     */
    public synchronized boolean addListener(EndPointListener l) {
        boolean reallyAdded = true;
        // Check if there's an old listener. If there is any, remove it.
        Log.debug("EndPoint[" + _jid + " [" + this.hashCode()
                + "]] addListener: " + l.getJID());
        int index = _listeners.indexOf(l);
        if (index >= 0) {
            EndPointListener oldl = (EndPointListener) _listeners.remove(index);
            // An equal listener is always taken out and re-added at the end, so the list never
            // holds two equal entries. It counts as already present when it is the same instance
            // or the old one is still available; otherwise the new instance replaces it.
            if (oldl == l || oldl.isAvailable()) {
                Log.info("EndPoint[" + _jid + "] Listener already present: "
                        + l.getJID());
                reallyAdded = false;
            }
        } else
            _strangers.remove(l);

        _listeners.add(l);
        if (reallyAdded) {
            // The counter is shared by all EndPoints, so it is guarded by the class-wide lock
            // rather than this instance.
            synchronized (EndPoint._statsLock) {
                if (index < 0)
                    EndPoint._statsCntListeners++;
            }
            Log
                    .debug("EndPoint["
                            + _jid + " [" + this.hashCode()+"]] added listener: "
                            + l.getJID() + " STAT:NumEndPointListener="
                            + EndPoint._statsCntListeners);
        }
        return reallyAdded;
    }

    /**
     * Checks whether there are listeners connected.
     */
    public boolean hasListener() {
        return _listeners.size() > 0;
    }

    /**
     * Returns a copy of the list of EndPointListeners. Use the add/remove
     * methods to change the listeners.
     */
    public List getListeners() {
        // The shallow copy can be iterated without holding this EndPoint's lock; the listeners
        // themselves are shared.
        synchronized (this) {
            return (List) _listeners.clone();
        }
    }

    /**
     * Removes an EndPointListener.
     * 
     * @param l
     *            the EndPointListener
     */
    public synchronized boolean removeListener(EndPointListener l) {
        boolean b = _listeners.remove(l);
        if (b) {
            synchronized (EndPoint._statsLock) {
                EndPoint._statsCntListeners--;
            }
            Log
                    .debug("EndPoint["
                            + _jid + " [" + this.hashCode()
                            + "]] removed listener: " + l.getJID()
                            + " STAT:numEndPointListener="
                            + EndPoint._statsCntListeners);

        }
        return b;
    }

    /**
     * Removes all EndPointListeners.
     */
    public synchronized void removeAllListeners() {
        synchronized (EndPoint._statsLock) {
            // Subtract the current size before clearing, keeping the shared count in step with the
            // listeners removed.
            EndPoint._statsCntListeners -= _listeners.size();
        }
        Log.debug("EndPoint["
                + _jid + " [" + this.hashCode()
                + "]] removed all listeners. STAT:numEndPointListener="
                + EndPoint._statsCntListeners);
        _listeners.clear();
    }

    /**
     * Returns the LocalPart of the JID bound to this EndPoint.
     */
    public String getName() {
        return getJID().getNode();
    }

    /**
     * Returns the Fully Qualified Name of the JID (localpart + domain).
     */
    public String getFQName() {
        return getJID().toBareJID().toString();
    }

    /**
     * Returns the unique ID for the EndPoint object, based on the JID.
     */
    public String getUID() {
          return getJID().toString();
    }

    /**
     * Compares EndPoints for equality based on their Jids.
     */
    public boolean equals(Object o) {
        // Two EndPoints are equal when their JIDs are equal, regardless of listeners or contexts.
        return o != null && o instanceof EndPoint
                && ((EndPoint) o).getJID().equals(_jid);
    }

    private static IdentityGenerator random = new IdentityGenerator();

    /**
     * generates a SID
     */
    public static String getUniqueID(String key) {
        // notify passes the packet's element name as the key.
        return random.generate(key);
    }

    public Packet duplicate(Packet packet) {
        return (Packet) packet.copy();
    }

    /**
     * Listeners that receive packets before being added as regular listeners.
     */
    LinkedList _strangers = new LinkedList();

    synchronized boolean addStranger(EndPointListener epl) {
        // Returns false and changes nothing when the listener is already a regular listener or a
        // stranger.
        if (_listeners.contains(epl) || _strangers.contains(epl))
            return false;
        else {
            _strangers.add(epl);
            return true;
        }
    }

    synchronized void removeStranger(EndPointListener epl) {
        _strangers.remove(epl);
    }

    /**
     * Every stranger receives its own copy of the packet addressed to it, then all strangers are
     * dropped, including those whose duplicate returned null.
     */
    synchronized void removeStrangers(Packet packet) {
        for (Iterator i = _strangers.iterator(); i.hasNext();) {
            EndPointListener epl = (EndPointListener) i.next();
            Packet p = epl.duplicate(packet);
            if (p == null)
                continue;
            p.setTo(epl.getJID());
            epl.send(p);
        }
        _strangers.clear();
    }

    /**
     * Represents the JID of the EndPoint.
     */
    JID _jid;

    /**
     * Represents the list of listeners.
     */
    LinkedList _listeners = new LinkedList();

    /**
     * Represents the listener contexts.
     */
    HashMap _contexts = new HashMap();

}
