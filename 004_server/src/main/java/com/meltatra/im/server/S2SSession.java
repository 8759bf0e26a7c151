package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;

/**
 * Another server, known from the stream it opened to this one (verified by dialback). Its
 * users are RemoteUsers reached through RemoteEndPoints. Streams from this server to others
 * are not made, so nothing can be sent to another server.
 */
public class S2SSession implements RemoteSession, EndPointListener {

    private static Hashtable _sessions = new Hashtable();

    private JID _jid;
    private ServerSession _inbound;
    private Hashtable _users = new Hashtable();
    private Hashtable _endPoints = new Hashtable();

    public S2SSession(JID jid, ServerSession inbound) {
        _jid = new JID(jid.getDomain());
        _inbound = inbound;
        _sessions.put(_jid.getDomain(), this);
    }

    static void init() {
        Log.info("[S2S] server connections are accepted; connections to other servers are not made");
    }

    /**
     * Closes every server session.
     */
    static void cleanup() {
        for (Iterator i = new ArrayList(_sessions.values()).iterator(); i.hasNext();) {
            ((S2SSession) i.next()).close();
        }
    }

    /**
     * The domains of the servers known.
     */
    static Collection getServers() {
        return new ArrayList(_sessions.keySet());
    }

    ServerSession getInbound() {
        return _inbound;
    }

    void setInbound(ServerSession s) {
        _inbound = s;
    }

    String getRemoteHost() {
        return _jid.getDomain();
    }

    String getRemoteDomain() {
        return _jid.getDomain();
    }

    boolean usessl() {
        return false;
    }

    /**
     * The stream to the other server; there is none.
     */
    Stream getStream() {
        return null;
    }

    public JID getJID() {
        return _jid;
    }

    public void setJID(JID jid) {
        _jid = jid;
    }

    public StreamDataFactory getDataFactory() {
        return NMS.jso.getDataFactory();
    }

    /**
     * The endpoint of a user (by full JID) of the other server, or of the server itself for a
     * JID without a node.
     */
    public synchronized StreamEndPoint getEndPoint(JID jid) {
        if (jid == null || !jid.hasNode()) return getEndPoint();
        StreamEndPoint ep = (StreamEndPoint) _endPoints.get(jid.toString());
        if (ep == null) {
            String bare = jid.toBareJID().toString();
            RemoteUser u = (RemoteUser) _users.get(bare);
            if (u == null) {
                u = new RemoteUser(jid.getNode(), jid.getDomain(), this);
                _users.put(bare, u);
            }
            ep = new RemoteEndPoint(u, jid);
            _endPoints.put(jid.toString(), ep);
        }
        return ep;
    }

    public synchronized StreamEndPoint getEndPoint() {
        String domain = _jid.getDomain();
        StreamEndPoint ep = (StreamEndPoint) _endPoints.get(domain);
        if (ep == null) {
            ep = new RemoteEndPoint(new RemoteUser("", domain, this), new JID(domain));
            _endPoints.put(domain, ep);
        }
        return ep;
    }

    public void send(StreamEndPoint sep, Packet packet) throws StreamException {
        throw new StreamException("no connection to server " + _jid);
    }

    public void send(Packet p) throws StreamException {
        send(null, p);
    }

    public void send(Packet p, MonitorTransaction transaction) throws StreamException {
        try {
            send(null, p);
        } finally {
            if (transaction != null) transaction.stop(false);
        }
    }

    public boolean isAvailable() {
        return _inbound != null;
    }

    public Packet duplicate(Packet packet) {
        return (Packet) packet.copy();
    }

    /**
     * Closes the stream from the other server and forgets it.
     */
    public void close() {
        ServerSession s = _inbound;
        _inbound = null;
        if (s != null) s.close();
        _sessions.remove(_jid.getDomain());
        NMS.removeRemoteSession(_jid);
    }
}
