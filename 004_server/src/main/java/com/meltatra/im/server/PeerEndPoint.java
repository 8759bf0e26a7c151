package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;

/**
 * A session of a local user that lives on a cluster peer (PeerServer.getEndPoint makes it when
 * the peer first speaks for the resource). Packets for it go to the peer, over the peer's stream,
 * which all of the peer's endpoints share.
 */
class PeerEndPoint extends StreamEndPoint {

    private PeerServer _peer;

    /** The peer's stream when this endpoint was made. */
    private Stream _stream;

    PeerEndPoint(LocalUser user, JID jid, PeerServer peer) {
        super(jid);
        setUser(user);
        _peer = peer;
        _stream = peer.getStream();
    }

    PeerServer getPeerServer() {
        return _peer;
    }

    /**
     * Whether the peer still has the stream this endpoint was made on; after a reconnection it
     * has another, and the endpoint is made anew.
     */
    boolean isStreamCurrent() {
        return _stream == _peer.getStream();
    }

    boolean hostedOnPeer() {
        return true;
    }

    public Stream getStream() {
        return _peer.getStream();
    }

    boolean sendNow(Packet packet) throws StreamException {
        _peer.send(this, packet);
        return true;
    }

    boolean validate(Packet packet) {
        if (packet.getFrom() == null) packet.setFrom(getJID());
        return true;
    }

    /**
     * The stream is the peer's, shared by all its users: no stream error goes on it for one.
     */
    public void sendStreamError(String condition, String text, String host) {
        Log.info("PeerEndPoint[" + getJID() + "] stream error " + condition + " not sent to the peer");
    }

    /**
     * The user loses this resource; the peer's stream stays open.
     */
    public void close() {
        getUser().removeSession(this);
    }
}
