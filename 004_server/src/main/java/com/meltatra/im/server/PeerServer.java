/*
 * Keeps a static registry of cluster peer servers and resolves the local endpoint that a stanza
 * arriving from a peer belongs to. Each constructor registers the peer in two static collections:
 * a lookup table keyed by name, and a set that startAll and broadcast walk while holding its lock.
 * getEndPoint passes nodeless or foreign-domain addresses to the owning remote session. For local
 * users it reuses, replaces or creates a PeerEndPoint, and closes an existing one that came
 * through a different peer.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.jso.impl.ClusterExtensionNode;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

class PeerServer extends S2SSession {

    /**
     * Maps the configured username and host, or the remote domain for a discovered peer, to its
     * PeerServer. A later peer with the same key replaces the earlier entry.
     */
    private static Hashtable _peers = new Hashtable();

    /**
     * Every constructed peer. Adding, broadcasting and startAll lock on the set itself.
     */
    private static HashSet _peerSet = new HashSet();

    /**
     * Computed once at class load from _serverID; it is null if that was unset at the time.
     */
    static JID localJID = _serverID != null ? new JID(_serverID) : null;

    protected static final StreamElement ELEMENT = NMS.getDataFactory()
            .createElementNode(ClusterExtensionNode.NAME, null);

    /** Error namespace indicator */
    public static final NSI PEER_STREAM_ERROR = new NSI("streamerror",
            "jabber:server:pool:streamerror");

    private ServerSession inboundSession = null;

    /**
     * For a configured peer, registered under both its username and its host.
     */
    protected PeerServer(String host, String username, String password,
            String domain, boolean usessl, boolean requiressl, boolean keepalive)
            throws StreamException {
        super(host, username, password, domain, usessl, requiressl, keepalive);
        Log.debug("[PeerServer] new peer created: " + username + " / " + host);

        _peers.put(username, this);
        _peers.put(host, this);
        synchronized (_peerSet) {
            _peerSet.add(this);
        }

    }

    /**
     * For a peer discovered from an incoming session, registered only under the remote JID's
     * domain.
     */
    protected PeerServer(JID remoteJID, ServerSession session,
            boolean requiressl) {
        super(remoteJID, session, requiressl);
        Log.debug("[PeerServer] new peer found: " + remoteJID);
        _peers.put(remoteJID.getDomain(), this);
        synchronized (_peerSet) {
            _peerSet.add(this);
        }
    }

    String getPeerID() {
        return username;
    }
    
    /**
     * The username is parsed as the peer's JID; if it does not parse, the base session's JID is
     * used.
     */
    public JID getJID() {
        try {
            return new JID(username);
        } catch (Exception e) {
            Log.error("[PeerServer] serverid is not a valid JID: " + username);
            Log.printStackTrace(e);
            return super.getJID();
        }
    }

    JID getLocalJID() {
        Log.debug("[PeerServer] localJID=" + localJID);
        return localJID;
    }

    static S2SSession getPeer(String peerID) {
        Log.debug("[PeerServer] getting peer: " + peerID);

        return (S2SSession) _peers.get(peerID);
    }

    boolean isPeer() {
        return true;
    }

    void start() {
        outStream.start();
    }

    /**
     * Only one inbound session is kept; a new one replaces it.
     */
    void addInbound(ServerSession s) {
        inboundSession = s;
    }

    void removeInbound(ServerSession s) {
        // A session other than the current one is ignored, so a stale removal cannot drop a newer
        // session.
        if (inboundSession == s) {
            inboundSession = null;
        }
    }

    ServerSession getInbound() {
        return inboundSession;
    }

    /**
     * Resolution order is nodeless JID, then foreign domain, then group chat, then local user.
     * Exceptions are logged, and whatever ep holds at that point is returned.
     */
    public StreamEndPoint getEndPoint(StreamEndPoint origin, JID jid,
            boolean create) {
        StreamEndPoint ep = null;

        /*
         * If the endpoint needs to match a particular domain, then reroute this
         * call to that domain's session implementation.
         */
        if (!jid.hasNode()) {

            RemoteSession rs = NMS.getRemoteSession(jid);

            if (rs != null) {
                return rs.getEndPoint(jid, create);
            } else {
                Log
                        .error("[PeerServer] trying to get a remote end point for a nodeless JID: "
                                + jid);
                return null;
            }
        }

        // A foreign domain with no remote session falls through to the local lookup below.
        if (!NMS.getName().equals(jid.getDomain())) {

            RemoteSession rs = NMS.getRemoteSession(jid);

            if (rs != null) {
                return rs.getEndPoint(jid, create);
            }

        }

        /*
         * We try to find the endpoint here corresponding to the jid.
         */
        try {

            // Check for groupchats
            ep = GroupChatHandler.getActualSenderEndPoint(origin, jid);

            if (ep != null)
                return ep; // group chat endpoint

            LocalUser lu = RealmManager.getUser(jid);
            if (lu != null) {
                // Decided under the user's lock. A PeerEndPoint from this peer with a current
                // stream is reused. One from another peer is closed. A stale one or a locally
                // established session is dropped, so a new PeerEndPoint takes its place.
                if (jid.hasResource()) {
                    boolean killSession = false;
                    synchronized (lu) {
                        ep = lu.getSession(jid.getResource());
                        if (ep != null) {
                            if (ep instanceof PeerEndPoint) {
                                PeerEndPoint peerEp = (PeerEndPoint) ep;
                                if (this != peerEp.getPeerServer()) {
                                    /*
                                     * The current end point was established via
                                     * a different peer: clean up this end point
                                     * to prevent duplicate resources.
                                     */
                                    ep.close();
                                    ep = null;
                                } else if (!peerEp.isStreamCurrent()) {
                                    ep = null;
                                }
                            } else {
                                /*
                                 * The current endpoint was established locally:
                                 * drop down and let the new end point replace
                                 * it.
                                 */
                                ep = null;
                            }
                        }
                    }

                    // Only when create is set is a new PeerEndPoint added and the user's latent
                    // listeners reattached; otherwise null is returned.
                    if (ep == null && create) {
                        ep = new PeerEndPoint(lu, jid, this);
                        lu.addSession(ep);
                        lu.reloadLatentListeners(ep);
                    }
                } else {
                    // For a bare JID, the user's own choice of session is returned.
                    ep = lu.getSession();
                }

            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        return ep;
    }

    Stream getStream() {
        // Returns null until an outbound connection exists.
        return outStream != null ? outStream.getStream() : null;
    }

    static void broadcast(Packet packet) {
        broadcast(packet, null);
    }

    static int clusterSize() {
        return _peerSet.size();
    }

    /**
     * Sends to every peer whose stream matches the filter, or to all peers when the filter is
     * null. The sends happen while _peerSet is locked.
     */
    static void broadcast(Packet packet, StreamFilter filter) {
        PeerServer ps;

        if (Log.dbgon())
            Log.debug("[PeerServer] broadcasting to peers: " + packet);

        synchronized (_peerSet) {
            Iterator i = _peerSet.iterator();
            while (i.hasNext()) {
                ps = (PeerServer) i.next();
                if (filter == null || filter.matches(ps.getStream())) {
                    ps.send(packet);
                }
            }
        }
    }

    static void startAll() {
        PeerServer ps;

        if (Log.dbgon())
            Log.debug("[PeerServer] connecting to peers");

        synchronized (_peerSet) {
            Iterator i = _peerSet.iterator();
            while (i.hasNext()) {
                ps = (PeerServer) i.next();
                // Each peer's start only schedules its outbound connection on the worker, so this
                // loop does not wait for connections.
                ps.start();
            }
        }
    }

}
