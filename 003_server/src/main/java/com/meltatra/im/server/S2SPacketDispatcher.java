/*
 * Dispatches packets arriving on server-to-server streams. It first finds the remote session for
 * the stream's JID, or the packet sender, then branches on packet kind. Dialback verify and result
 * packets drive the dialback handshake, cluster stream errors go to a local user's session,
 * StartTLS goes to the TLS handler, and other packets are routed to a per-sender endpoint and
 * passed to the client dispatcher. Two static tables link dialback steps across connections:
 * outgoing connections awaiting verification, and streams awaiting a peer's verify answer, both
 * keyed by packet id.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.jso.impl.ClusterStreamError;

import java.util.Hashtable;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.tls.StartTLSPacket;
import com.sun.im.service.util.StringUtility;

public class S2SPacketDispatcher extends ClientPacketDispatcher { // all server's packets are received here

    protected S2SPacketDispatcher() { }

    public void handle(StreamEndPoint session, Packet packet) {
        JID sessionJID = session.getJID();
        if (sessionJID == null)
            sessionJID = packet.getFrom();
        // The cast assumes every registered remote session is an S2SSession.
        S2SSession s2s = (S2SSession)NMS.getRemoteSession(sessionJID);
        if (s2s!=null) {
            // This outer if has no braces, so its body is only the nested attach check; once
            // attached, later packets find s2s through getParent in the final branch.
            if (!s2s.requireDialback())
                // attach an incoming connection that needs no dialback to the existing session
        		if (session instanceof ServerSession && ((ServerSession)session).getParent()==null) {
        			((ServerSession)session).setParent(s2s); 
        		}
        }
		if (packet instanceof DialbackVerify) {
		    // Falls back to a peer server looked up by the sender's address string.
		    if (s2s==null)
		        s2s = PeerServer.getPeer(packet.getFrom().toString());
		    DialbackVerify vfyPacket = (DialbackVerify) packet;
		    String key = vfyPacket.getKey();
		    org.jabberstudio.jso.Packet.Type type = vfyPacket.getType();

		    // A typed verify answers one we forwarded to a peer. getDialbackStream removes the
		    // waiting stream, so a repeated answer with the same id is only logged.
		    if (type!=null) { // verify response
                Stream dbStream = getDialbackStream(vfyPacket.getID());
                if (dbStream!=null) {
                    try {dbStream.send((Packet)vfyPacket.copy());} 
                    catch (Exception e) {Log.printStackTrace(e);}
                }else {
                    Log.warning("[S2SPacketDispatcher] not expecting a verify response packet on incoming connection!");
                }
		    }else {
                if (Log.dbgon()) Log.debug("[S2SPacketDispatcher] verify to="+vfyPacket.getTo()+
                    " from="+vfyPacket.getFrom()+
					" id="+vfyPacket.getID()+
					" key="+key+
					" type="+vfyPacket.getType());
				// An untyped verify is a request, checked against our own outgoing dialback
				// requests.
				doDialbackCheck(vfyPacket, session.getStream()); // verify request
		    }
		}else if (packet instanceof DialbackResult) {
		    if (s2s==null) 
		        s2s = PeerServer.getPeer(packet.getFrom().toString());
		    DialbackResult resPacket = (DialbackResult) packet;
		    String key = resPacket.getKey();
		    org.jabberstudio.jso.Packet.Type type = resPacket.getType();            
            if (Log.dbgon()) Log.debug("[S2SPacketDispatcher] result to="+resPacket.getTo()+
        		" from="+resPacket.getFrom()+
        		" id="+resPacket.getID()+
        		" key="+key+
        		" type="+resPacket.getType());
            // An untyped result means the remote server is starting dialback on this incoming
            // connection.
            if (type==null) {
                if (Log.dbgon()) Log.debug("Received an initiating db:Result Packet");
                
                // dialback request on incoming connection.
                // we need a S2SSession to deal with this
                if (s2s==null) {
                    Log.warning("S2SSession["+sessionJID+"] registering new s2s session");
                    // The cast assumes incoming dialback arrives only on ServerSession
                    // connections.
                    ServerSession ss = (ServerSession) session;
                    // Peer sessions get a PeerServer, which is not registered here; a plain remote
                    // server is registered under sessionJID so its next packets are found by the
                    // lookup above.
                    if (ss.isPeer()) {
                        s2s = new PeerServer(sessionJID,
                                             ss,
                                             ss.usingTLS());
                    }else {
                        s2s = new S2SSession(sessionJID,
                                ss,
                                ss.usingTLS());
                        NMS.addRemoteSession(sessionJID,s2s);
                    }
                }
                ((ServerSession)session).setParent(s2s);
                s2s.addInbound((ServerSession)session);
                // initiate the dialback
                ((ServerSession)session).startDialback(resPacket);
            }else {
                // A typed result on an incoming connection is only logged.
                Log.warning("S2SSession["+sessionJID+"] received unexpected db:result response on incoming connection");
            }

		    
		}else if (ClusterStreamError.NAME.equals(packet.getNSI())) {
		    // the user owning the session is local. We intercept this error message coming
		    // from the user's home server in order to close the local session
		    try {
		        // Failures here are logged so that a malformed error packet does not break
		        // dispatching.
		        BaseUser localUser = RealmManager.getUser(packet.getTo());
                if (localUser!=null) {
                    StreamEndPoint ep = localUser.getSession(packet.getTo().getResource());
                    // Only sessions hosted on this server receive the error.
                    if (ep!=null && !ep.hostedOnPeer()) {
                        StreamError streamError = (StreamError) packet.getFirstElement();
                        ep.sendStreamError(streamError);
                    }
                }
		    }catch (Exception e) { 
		        Log.printStackTrace(e);
		    }
		}else {
		    // Otherwise use the parent set during dialback or by the attach step above.
		    if (s2s==null && session instanceof ServerSession)
		        s2s = ((ServerSession)session).getParent();
	        if (packet instanceof StartTLSPacket) {
	            if (Log.dbgon()) Log.debug("[ClientPacketDispatcher] StartTLS Packet detected");
	            tlsHandler.process(session, packet);
	        }else if (s2s!=null) {
	            StreamEndPoint sessionEndPoint = null;
                boolean create = true;
                // An unavailable presence from a peer must not create an endpoint; if none exists,
                // the packet is dropped without an error.
                if (s2s.isPeer() && Presence.UNAVAILABLE.equals(packet.getType()))
                    create = false;
                // Senders with a node get a per-user endpoint; domain-only senders are handled on
                // the stream's own session.
                if (packet.getFrom()!=null && packet.getFrom().hasNode())
                    sessionEndPoint = s2s.getEndPoint(session,packet.getFrom(), create);
                else sessionEndPoint = session;
                if (sessionEndPoint!=null)
                    super.handle(sessionEndPoint, packet);                
                else if (create) {
                    // The error goes back only when creation was allowed and still failed.
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", "cannot route packet from "+packet.getFrom());
                    Log.warning("[S2SPacketDispatcher] unknown sender "+packet.getFrom());
                }
	        }else {
                Log.error("[S2SPacketDispatcher] null s2s ");
            }
		}
	}
    
    //outgoing s2s requests for dialback stored in this synch. HashTable
	private static Hashtable _dialbackRequests = new Hashtable();
    //dialback streams waiting for a verify response from a peer, keyed by packet id
    private static Hashtable _peerDialbackRequests = new Hashtable();
	
	/**
	 * Keyed by the dialback id; a second request with the same id replaces the first.
	 */
	static void addDialbackRequest(String id, OutServerConnection osc) {
	    Log.debug("[S2SPacketDispatcher] new dialback request: "+id);
		_dialbackRequests.put(id, osc);
	}
	
	static DialbackResult removeDialbackRequest(String id) {
	    Log.debug("[S2SPacketDispatcher] removed dialback request: "+id);
	    Object removed = _dialbackRequests.remove(id);
	    return (removed instanceof DialbackResult) ? (DialbackResult) removed : null;
	}
	
	/**
	 * One-shot: the stream is removed as it is returned.
	 */
	static Stream getDialbackStream(String id) {
	    return (Stream) _peerDialbackRequests.remove(id);
	}
	
	public static void doDialbackCheck(Packet vfyPacket, Stream dbStream) {
		// Removing the entry means each outgoing request is checked at most once.
		OutServerConnection osc = (OutServerConnection) _dialbackRequests.remove(vfyPacket.getID());
		if (osc==null) { 
            // check if we should toss it off to our peers
			String key = vfyPacket.normalizeText();
			String peerID = StringUtility.getDomainFromAddress(key, null);
            if (peerID!=null) {
                S2SSession peerSession = PeerServer.getPeer(peerID);
                if (peerSession!=null) {
                    peerSession.send(vfyPacket);
                    // Stored so the typed answer handled in handle is sent back on this stream.
                    _peerDialbackRequests.put(vfyPacket.getID(),dbStream);
                    return;
                }
            }
		    Log.warning("[S2SPacketDispatcher] odb_state=1 null dialback reference for "+
			        vfyPacket.getFrom()+" ID="+vfyPacket.getID());
		    // No owner was found anywhere: reply with an invalid verify, swapping to and from and
		    // keeping the id.
		    DialbackVerify reply = (DialbackVerify)dbStream.getDataFactory().createPacketNode(DialbackVerify.NAME);
			reply.setTo(vfyPacket.getFrom());
			reply.setFrom(vfyPacket.getTo());
			reply.setID(vfyPacket.getID());
			reply.setType(DialbackVerify.INVALID);
			try { dbStream.send(reply);} catch (Exception e) {Log.printStackTrace(e);}
		}else {
		    // The outgoing connection that issued the request performs the check.
		    osc.doDialbackCheck(vfyPacket, dbStream);
		}
	}
}
