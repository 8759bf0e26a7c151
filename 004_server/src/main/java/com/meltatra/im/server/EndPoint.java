package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

public class EndPoint {
    // Each EndPoint instance maintains a list of EndPointListener instances
    // calling notifyXXX method will dispatch the event to all listeners
    // associated with the EndPoint instance

    LinkedList _listeners = new LinkedList();
    HashMap _contexts = new HashMap();

    // The JID of the EndPoint
    JID _jid;

    public EndPoint() {
    }

    public EndPoint(JID jid) {
        _jid = jid;
Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] created");
    }

    public EndPoint(String jid) {
        _jid = new JID(jid);
Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] created");
    }

    void setContext(String key, Object o) {
        _contexts.put(key, o);
    }

    Object getContext(String key) {
        return _contexts.get(key);
    }

    public void notify(Packet packet) throws StreamException {
        notify(packet, null, _jid, true);
    }

    public void notify(Packet packet, Object sender, JID from) throws StreamException {
        notify(packet, sender, from, true);
    }

    /**
     * Synchronized, so the listener list cannot change during the loop; addListener and
     * removeListener lock the same monitor. Each listener gets its own copy of the packet. IBB
     * data and attachment packets go unchanged to stream endpoints. Every other delivery gets a
     * new id, "to" set to the listener and "from" set to from. With echo false the sender itself
     * is skipped.
     */
    public synchronized void notify(Packet packet, Object sender, JID from, boolean echo) throws StreamException {

        /* check for IBB and Sun attachment data */ 
        boolean isIBBOpenPacket    = false;
        boolean isIBBOtherPacket   = false;
        boolean isSunAttachPacket  =  false;
        
        StreamElement element = null;
        String        sid = null;
        List          cleanupList = null;   
        
        // An IBB open is only recognised inside an InfoQuery. Any other IBB element counts as
        // data, except in a Presence.
        if  ( (packet instanceof InfoQuery) &&
              ((element = packet.getFirstElement("open", IBBHandler.NAMESPACE)) != null) ) {
            isIBBOpenPacket = true;
            sid = element.getAttributeValue("sid");
            cleanupList = new ArrayList();
            
        } else if (!(packet instanceof Presence) &&
                   ((element = packet.getFirstElement(null, IBBHandler.NAMESPACE)) != null)) {
            isIBBOtherPacket = true;
            
        } else if (packet instanceof Message) {
            if ((element = packet.getFirstElement(IBBHandler.SUN_ATTACH_NAME)) != null) {
                isSunAttachPacket = true;
                String sid_list = element.normalizeTrimText();
                StringTokenizer st = new StringTokenizer(sid_list, ",");
                // Only the last comma-separated sid is kept: "a,b,c" leaves sid as "c". Empty text
                // leaves sid null.
                while (st.hasMoreTokens()) {
                    // ignore sids preceeding the last one
                    sid = st.nextToken();
                }
            }
        }
Log.debug("EndPoint["+_jid+"] notify "+_listeners.size()+" listener(s): "+packet);
        Iterator i = _listeners.iterator();
        while (i.hasNext()) {
            EndPointListener s = (EndPointListener) i.next();

            // filter echo (if requested)
            if (sender != null && s.equals(sender) && !echo) {
                    Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] echo blocked for "+s.getJID());
                continue;
            }

            // IBB data and Sun attachment packets are handed to stream endpoints
            if (s instanceof StreamEndPoint && isIBBOtherPacket) {
                // Data and attachment packets skip the stranger check and the id/to/from
                // rewriting. Listeners that are not StreamEndPoints take the normal path below.
                Log.debug("[EndPoint] process a IBB packet");
                ((StreamEndPoint) s).processIBBPacket(s.duplicate(packet), from, element);
                
            } else if (s instanceof StreamEndPoint && isSunAttachPacket) {
                Log.debug("[EndPoint] process a sun attachment packet");
                ((StreamEndPoint) s).processSunAttachPacket(s.duplicate(packet), from, sid);
                
            } else {
                // If  sender is a stranger (no presence received), then ignore
                // un-available presence
                if (_strangers.contains(s) && packet instanceof Presence &&
                    Presence.UNAVAILABLE.equals(packet.getType())) {
                    // do not send un-available presence to strangers
                    continue;
                }

                // First, get a copy of the packet
                Packet p = s.duplicate(packet);

                // no copy available: skip this listener
                if (p == null) {
                    continue;
                }

                // check whether or not need to remember the sub-sid!
                if (s instanceof StreamEndPoint && isIBBOpenPacket) {
                    Log.debug("EndPoint["+_jid+"] IBB open "+s.getJID());
                    ((StreamEndPoint) s).processIBBOpenPacket(from, sid);

                    // The open packet keeps the stream sid as its id rather than a fresh one.
                    // Every stream endpoint that saw the open is recorded so the timer below can
                    // drop the sid again.
                    p.setID(sid); 
                    cleanupList.add(s);
                    
                } else {
                    // Second, set the id.
                    p.setID(getUniqueID(p.getLocalName()));
                }
                
                // Third, set the "to"
                p.setTo(s.getJID());

Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] notifying "+s.getJID()+" instance of "+s.getClass());

                // fourth, set the "from"
                p.setFrom(from);

                // finally, send
                s.send(p);
Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] notified "+s.getJID());
            }
        }
        
        // After 10 * 1000 ms, the sid is removed from each stream endpoint that got this open. The
        // timer is a daemon, so it never keeps the JVM alive.
        if  (isIBBOpenPacket) {
            // make a cleanup timer
            final java.util.Timer t = new java.util.Timer(true);

            // make class inline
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
                        ((StreamEndPoint)itr.next()).removeIBBStream(id);
                    }
                    t.cancel();
                }
            }
            t.schedule(new CleanupThread(cleanupList, sid), 10 * 1000);
        }
    }


    public synchronized void notify(Packet packet, Object sender) throws StreamException {
        notify(packet, sender, _jid, true);
    }

    public JID getJID() {
        return _jid;
    }

    public void setJID(JID jid) {
        _jid = jid;
    }

    /**
     * An equal listener already present is replaced and the new one moved to the end. Returns
     * false when the same instance is added again or the old entry is still available. Returns
     * true when the listener is new or replaces an unavailable one.
     */
    public synchronized boolean addListener(EndPointListener l) {
        boolean reallyAdded = true;
Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] addListener: "+l.getJID());

        int index = _listeners.indexOf(l);
        if (index >= 0) {
            EndPointListener oldl = (EndPointListener) _listeners.remove(index);

            // same instance or a still available one: not a new listener
            if (oldl == l || oldl.isAvailable()) {
                Log.info("EndPoint["+_jid+"] Listener already present: "+l.getJID());
                reallyAdded = false;
            }
        }

        // in either case, add will add it to the end.
        _listeners.add(l);
        return reallyAdded;
    }

    public boolean hasListener() {
        return _listeners.size() > 0;
    }

    public synchronized List getListeners() {
        // Shallow copy, so callers can walk it while the list changes.
        return (List)_listeners.clone();
    }

    public synchronized boolean removeListener(EndPointListener l) {
        boolean b = _listeners.remove(l);
        if (b) {
Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] removed listener: "+l.getJID());
        }
        return b;
    }

    public synchronized void removeAllListeners() {
        _listeners.clear();
    }
    
    public String getName() {
        return getJID().getNode();
    }

    public String getFQName() {
        return getJID().toBareJID().toString();
    }

    public String getUID() {
        return getJID().toString();
    }

    public boolean equals(Object o) {
        // Two endpoints with the same JID are equal, whatever the instance.
        return o != null && o instanceof EndPoint && ((EndPoint)o).getJID().equals(_jid);
    }

    // Static method for generating message IDs
    private static IdentityGenerator random = new IdentityGenerator();

    /**
     * The key is the packet's local name, so ids for "message" and "presence" are generated per
     * kind.
     */
    public static String getUniqueID(String key) {
        return random.generate(key);
    }

    // just simply duplicate the packet.

    public Packet duplicate(Packet packet) {
        // A listener may return null here; notify then skips it.
        return (Packet) packet.copy();
    }

    /*************************************
     * Server side optimization for
     * Stranger management.
     *************************************/

    HashSet _strangers = new HashSet();

    /**
     * Strangers are also listeners, but notify withholds unavailable presence from them. Returns
     * false, leaving the listener list untouched, if the session is already a stranger.
     */
    synchronized boolean addStranger(StreamEndPoint session) {
        if (!_strangers.contains(session)) {
            _strangers.add(session);
            // also automatically add to the listener list, too
            addListener(session);
            return true;
        }
        return false;
    }

    synchronized void removeStranger(StreamEndPoint session) {
        _strangers.remove(session);
        // also automatically remove the listener
        _listeners.remove(session);
    }

    /**
     * Drops every stranger from the listener list, then forgets them all.
     */
    synchronized void removeStrangers() {
        // remove all listeners associated with strangers
        Iterator i = _strangers.iterator();
        while (i.hasNext()) {
            _listeners.remove((EndPointListener) i.next());
        }
        _strangers.clear();
    }
}
