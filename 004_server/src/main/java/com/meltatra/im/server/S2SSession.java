package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;

/**
 * Another server. Packets for it go out on an OutServerConnection, opened when the first one is
 * sent and authenticated by dialback; its packets come in on the streams it opens to this
 * server (ServerSessions). Its users are RemoteUsers reached through RemoteEndPoints.
 *
 * The servers this one talks to are listed in iim.conf: iim_server.coservers=NAME,... and for
 * each NAME, NAME.host (host:port of the other server) and NAME.domain (its domain, default the
 * host name). A server that is not listed but opens a stream to this one is answered at its
 * domain, port 5269.
 */
public class S2SSession implements RemoteSession, EndPointListener {

    static final String COSERVERS = "iim_server.coservers";

    /**
     * This server's id (iim_server.serverid), given with the dialback keys it sends; null when
     * not configured.
     */
    static String _serverID;

    private static Hashtable _sessions = new Hashtable();

    private static boolean _initialized = false;

    String username;

    String remoteServerPassword;

    OutServerConnection outStream;

    private JID _jid;
    private String _host;
    private String _outDialbackID;
    private ServerSession _inbound;
    private Hashtable _users = new Hashtable();
    private Hashtable _endPoints = new Hashtable();

    /**
     * A server reached at host (host:port, 5269 when no port is given).
     */
    protected S2SSession(String host, String username, String password, String domain,
            boolean usessl, boolean requiressl, boolean keepalive) {
        _host = host;
        _jid = new JID((domain != null) ? domain : new HostPort(host, 5269).getHostName());
        this.username = (username != null) ? username : _jid.getDomain();
        remoteServerPassword = password;
        outStream = new OutServerConnection(this, host, _jid.getDomain(), usessl, requiressl, keepalive);
        _sessions.put(_jid.getDomain(), this);
    }

    /**
     * A server first known from the stream it opened to this one.
     */
    public S2SSession(JID jid, ServerSession inbound) {
        this(jid, inbound, false);
    }

    S2SSession(JID jid, ServerSession inbound, boolean requiressl) {
        this(jid.getDomain(), null, "", jid.getDomain(), false, requiressl, false);
        _inbound = inbound;
    }

    /**
     * Creates the sessions of the servers listed in the configuration; their connections open
     * when the first packet is sent.
     */
    static synchronized void init() {
        if (_initialized) return;
        _initialized = true;
        ServerConfig sc = ServerConfig.getServerConfig();
        _serverID = sc.getSetting("iim_server.serverid", null);
        String names = sc.getSetting(COSERVERS);
        if (names == null) return;
        for (StringTokenizer st = new StringTokenizer(names, ","); st.hasMoreTokens();) {
            String name = st.nextToken().trim();
            String host = sc.getSetting(name + ".host");
            if (host == null) {
                Log.warning("[S2S] " + name + ".host is not set: server " + name + " ignored");
                continue;
            }
            S2SSession s = new S2SSession(host, null, "", sc.getSetting(name + ".domain"), false, false, false);
            NMS.addRemoteSession(s.getJID(), s);
            Log.info("[S2S] server " + s.getJID() + " at " + host);
        }
    }

    /**
     * Closes every server session.
     */
    static void cleanup() {
        for (Iterator i = new ArrayList(_sessions.values()).iterator(); i.hasNext();) {
            ((S2SSession) i.next()).close();
        }
        _initialized = false;
    }

    /**
     * The domains of the servers known.
     */
    static Collection getServers() {
        return new ArrayList(_sessions.keySet());
    }

    static String getServerID() {
        return _serverID;
    }

    String getPeerID() {
        return username;
    }

    JID getLocalJID() {
        return NMS.getJID();
    }

    void setOutDialbackID(String id) {
        _outDialbackID = id;
    }

    ServerSession getInbound() {
        return _inbound;
    }

    void setInbound(ServerSession s) {
        _inbound = s;
    }

    String getRemoteHost() {
        return _host;
    }

    String getRemoteDomain() {
        return _jid.getDomain();
    }

    boolean usessl() {
        return false;
    }

    /**
     * The stream to the other server, null until it is opened.
     */
    Stream getStream() {
        return outStream.getStream();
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

    public StreamEndPoint getEndPoint(JID jid) {
        return getEndPoint(jid, true);
    }

    /**
     * The endpoint of a user (by full JID) of the other server, or of the server itself for a
     * JID without a node; null when there is none and create is false.
     */
    public synchronized StreamEndPoint getEndPoint(JID jid, boolean create) {
        if (jid == null || !jid.hasNode()) return getEndPoint();
        StreamEndPoint ep = (StreamEndPoint) _endPoints.get(jid.toString());
        if (ep == null && create) {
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

    /**
     * Sends on the connection to the other server; packets wait there until dialback is done.
     */
    public void send(StreamEndPoint sep, Packet packet) throws StreamException {
        outStream.send(packet);
    }

    /**
     * As a listener of a local user: presence addressed to the other server is the user's
     * presence for its users, sent without an address as the first presence is.
     */
    public void send(Packet p) {
        if (p instanceof Presence && _jid.equals(p.getTo())) p.setTo(null);
        outStream.send(p);
    }

    public void send(Packet p, MonitorTransaction transaction) throws StreamException {
        try {
            send(null, p);
        } finally {
            if (transaction != null) transaction.stop(true);
        }
    }

    public boolean isAvailable() {
        return true;
    }

    public Packet duplicate(Packet packet) {
        return (Packet) packet.copy();
    }

    /**
     * Closes the streams to and from the other server and forgets it.
     */
    public void close() {
        ServerSession s = _inbound;
        _inbound = null;
        if (s != null) s.close();
        outStream.running = false;
        outStream.close();
        _sessions.remove(_jid.getDomain());
        NMS.removeRemoteSession(_jid);
    }
}
