package com.meltatra.im.server;

import java.util.Hashtable;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackUtilities;
import org.jabberstudio.jso.dialback.DialbackVerify;
import com.sun.im.service.util.StringUtility;

public class S2SPacketDispatcher extends ClientPacketDispatcher {
    protected S2SPacketDispatcher() {
    }

    public void handle(StreamEndPoint session, Packet packet) {
        Log.debug("[S2SPacketDispatcher] / handle():");
        JID sessionJID = session.getJID();
        // Before the stream has a JID, the sender's address identifies the remote server.
        if(sessionJID==null) {
            sessionJID=packet.getFrom();
        }
        S2SSession s2s  = (S2SSession) NMS.getRemoteSession(sessionJID);

        if(packet instanceof DialbackVerify) {
            DialbackVerify vfyPacket = (DialbackVerify)packet;
            String key = vfyPacket.getKey();
            Packet.Type type = vfyPacket.getType();
            Log.debug("[S2SPacketDispatcher] verify " + "to="+vfyPacket.getTo()
            +" from="+vfyPacket.getFrom() + " id="+vfyPacket.getID() + " type="+vfyPacket.getType());
            // An incoming db:verify must be an untyped request; a typed one is only logged and
            // dropped.
            if(type != null) { //error!!
                Log.warning("[S2SPacketDispatcher] not expecting a verify response packet on incoming connection!");                
            } else { //do dialback check
                doDialbackCheck(vfyPacket, session.getStream());
            }
            return;
        } else if(packet instanceof DialbackResult) {
            DialbackResult resPacket = (DialbackResult)packet;
            String key = resPacket.getKey();
            Packet.Type type = resPacket.getType();
            Log.debug("[S2SPacketDispatcher] result " + "to="+resPacket.getTo()
            +" from="+resPacket.getFrom() + " id="+resPacket.getID() + " type="+resPacket.getType());
            // An untyped db:result starts dialback. On first contact the S2S session is created
            // and registered, then this stream is attached as its inbound side.
            if(type == null) { //initiating db:result packet
                Log.debug("Received an initiating db:Result Packet");
                if(s2s == null) {
                    Log.warning("S2SSession["+sessionJID+"] registering new s2s session");
                    ((ServerSession)session).setParent(s2s);
                    s2s = new S2SSession(sessionJID, ((ServerSession)session));
                    NMS.addRemoteSession(sessionJID, s2s);
                }
                ((ServerSession)session).setParent(s2s);
                s2s.setInbound(((ServerSession)session)); //plug in the stream in!                
                ((ServerSession)session).startDialback(resPacket);
            } else { //we have a db:result response packet???
                Log.warning("S2SSession["+sessionJID+"] received unexpected db:result response on incoming connection");
            }
            return;
        }

        // Other packets go to the endpoint for the sender's address, or to the server-level
        // endpoint when the sender has no node. Packets with no session or endpoint, or that come
        // before dialback has verified the stream, are dropped.
        if(s2s!=null && !((ServerSession)session).isReady()) {
            Log.warning("[S2SPacketDispatcher] stream from "+sessionJID+" not verified: packet dropped");
        } else if(s2s!=null) {
            StreamEndPoint sep=null;
            if(packet.getFrom().hasNode()) sep = s2s.getEndPoint(packet.getFrom());
            else sep = s2s.getEndPoint();
            if(sep != null) {
                super.handle(sep, packet);
            }
        } else {
            Log.error("[S2SPacketDispatcher] null s2s ");
        }
    }

    /**
     * Outgoing db:result requests keyed by id, waiting for the matching db:verify.
     */
    private static Hashtable _dialbackRequests = new Hashtable();
    static void addDialbackRequest(String id, DialbackResult p) {
        _dialbackRequests.put(id, p);
    }

    static DialbackResult removeDialbackRequest(String id) {
        return (DialbackResult) _dialbackRequests.remove(id);
    }

    /**
     * Streams waiting for the answer to a db:verify handed on to a cluster peer, by its id.
     */
    private static Hashtable _peerDialbackRequests = new Hashtable();

    /**
     * Removed on lookup, so each verify handed on gets at most one answer.
     */
    static Stream getDialbackStream(String id) {
        return (Stream) _peerDialbackRequests.remove(id);
    }

    public static void doDialbackCheck(Packet vfyPacket, Stream dbStream)
     {
        // A key this server did not issue, but whose domain names a cluster peer (the peer's
        // iim_server.serverid), is checked by that peer; its answer comes back on the peer's stream.
        if (!_dialbackRequests.containsKey(vfyPacket.getID())) {
            String peerID = StringUtility.getDomainFromAddress(vfyPacket.normalizeText(), null);
            S2SSession peer = (peerID != null) ? PeerServer.getPeer(peerID) : null;
            if (peer != null) {
                _peerDialbackRequests.put(vfyPacket.getID(), dbStream);
                peer.send(vfyPacket);
                return;
            }
        }
        // The entry is removed on lookup, so each request is verified at most once. An unknown id
        // gets an invalid answer.
        DialbackResult ref =(DialbackResult)  _dialbackRequests.remove(vfyPacket.getID());
        boolean verified=false;
        if(ref == null) {
            Log.warning("[S2SPacketDispatcher] null dialback reference for "+vfyPacket.getFrom());
        } else {
            verified = DialbackUtilities.validate(ref, vfyPacket);
            Log.debug("[S2SPacketDispatcher] Dialback validation result: "+verified
                      + " ref={from="     + ref.getFrom()
                      +     ", to="       + ref.getTo()
                      +  "}"
                      + "  tst={from="     + vfyPacket.getFrom()
                      +     ", to="      + vfyPacket.getTo()
                      + "}");
        }
        DialbackVerify p = (DialbackVerify)
            dbStream.getDataFactory().createPacketNode(DialbackVerify.NAME);
        // The reply swaps from and to and keeps the id, so the peer can match it to its request.
        p.setTo(vfyPacket.getFrom());
        p.setFrom(vfyPacket.getTo());
        p.setID(vfyPacket.getID());
        if(verified)
            p.setType(DialbackVerify.VALID );
        else
            p.setType(DialbackVerify.INVALID );
        // A send failure is only logged; the answer is not resent.
        try {
             dbStream.send(p);
             Log.debug("Verification response packet sent, verified: "+verified);
        } catch(StreamException se) {
            Log.printStackTrace(se);
        }
    }
}
