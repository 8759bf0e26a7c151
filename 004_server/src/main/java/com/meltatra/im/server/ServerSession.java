/*
 * Extends the client session for server-to-server links and runs the dialback exchange.
 * startDialback opens an outbound dialback connection with the received key.
 * finishDialback(DialbackVerify) takes the verify reply and adopts the remote JID; it marks the
 * session ready on a valid result and otherwise closes it, answering the peer through
 * finishDialback(Type) in both cases. The parent S2SSession is linked both ways: this session
 * clears itself as the parent's inbound session when it disconnects or fails dialback.
 */
package com.meltatra.im.server;

import java.nio.channels.ByteChannel;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.event.StreamStatusEvent;

public class ServerSession extends ClientSession {
    ServerSocketListener _serverSocketListener;
    S2SSession s2s = null;
    OutDialbackConnection dialbackStream = null;
    String inDialbackID = null;
    /**
     * Set only when a dialback verify comes back valid; volatile makes the write visible to any
     * thread calling isReady.
     */
    volatile boolean dialbackComplete = false;
    
    
	protected ServerSession()
	throws StreamException
    {
    	
    }
    
	protected ServerSession(ByteChannel channel)
	throws StreamException
    {
	super(channel);
    }
 
    protected ServerSession(ServerSocketListener selector, ByteChannel channel)
    throws StreamException
    {
        super(selector,channel);
    }

    void setParent(S2SSession s2s) {
        this.s2s = s2s;
    }

    private void sendUnavailable(RemoteEndPoint ep) {
        Presence p = ep.getPresence();
        Log.debug("ServerSession["+getJID()+"] DEBUG sendUnavailable p="+p);

        // Nothing is sent when no presence is known or the last one was already unavailable.
        if (p==null || Presence.UNAVAILABLE.equals(p.getType()))
            return;

        Log.debug("ServerSession["+getJID()+"] sending unavailable presence on behalf of user");
        // A fresh unavailable presence is built rather than reusing the stored one, and it is sent
        // from the remote endpoint's JID.
        p = (Presence)ep.getDataFactory().createPacketNode(PresenceHandler.NAME,Presence.class);
        p.setType(Presence.UNAVAILABLE);
        p.setFrom(ep.getJID());
        rq.handle(ep,p);
    }

    public void statusChanged (StreamStatusEvent event) {
        super.statusChanged(event);
        event.getContext ();
        if( event.getPreviousStatus().equals(Stream.OPENED) ) {
            if( !event.getNextStatus().equals(Stream.CLOSED) ) {
                if( event.getNextStatus().equals(Stream.DISCONNECTED) ) {
                }
            }
        }
        // When the parent's inbound session goes from OPENED or CLOSED to DISCONNECTED, the
        // parent's link to it is cleared; other sessions leave the parent untouched.
        if( s2s != null ) {
            if( event.getNextStatus().equals(Stream.DISCONNECTED) ) {
                if( event.getPreviousStatus().equals(Stream.CLOSED) || event.getPreviousStatus().equals(Stream.OPENED) ) {
                    if( s2s.getInbound() == this )
                        s2s.setInbound(null);
                }
            }
        }
    }

    @Override
	boolean validate (Packet packet) {
		// Without the serverSession flag the client rules apply. With it, a from address must name
		// a resource that has a session of this session's user, and a packet without from is
		// stamped with this session's JID.
		if( !serverSession ) {
			return super.validate(packet);
		} else {
			JID from = packet.getFrom();
			if( from != null ) {
				String resource = from.getResource();
				if( resource == null || resource.length() == 0 || getUser().getSession(resource) == null ) {
					Log.info("User["+getJID()+"] invalid from: "+from);
					return false;
				}
			}
			if( packet.getFrom() == null )
				packet.setFrom(getJID());
			
			return true;
		}
	}

    boolean isReady() {
        return dialbackComplete;
    }

    public void startDialback(DialbackResult resultPacket) {
        Log.debug("ServerSession["+getJID()+"] startDialback key="+resultPacket.getKey()+" stream="+getStream());
        try {
            // The outbound dialback uses the parent's remote host, domain and SSL setting, the
            // received key and this stream's outbound ID. If setting it up throws, the peer is
            // told the result is invalid.
            dialbackStream = new OutDialbackConnection(this,s2s.getRemoteHost(),s2s.getRemoteDomain(),s2s.usessl(),resultPacket.getKey(),getStream().getOutboundContext().getID());
        }
        catch (Exception e) {
            finishDialback(DialbackResult.INVALID);
        }
    }

    public void finishDialback(DialbackResult.Type type) {
        // The result goes from this server's JID to the peer's JID, and a send failure is only
        // logged.
        DialbackResult p = (DialbackResult)getDataFactory().createPacketNode(DialbackResult.NAME);
        p.setFrom(NMS.getJID());
        p.setTo(getJID());
        p.setType(type);
        try {
            getStream().send(p);
            Log.debug("ServerSession["+getJID()+"] sent final dialback result");
        }
        catch (Exception e) {
            Log.debug("ServerSession["+getJID()+"] failed to send dialback result");
        }
    }

    public void finishDialback(DialbackVerify vfyResponse) {

        // The session adopts the verified sender's JID before the result is checked, so log lines
        // and the reply use it either way.
        setJID(vfyResponse.getFrom());
        if( DialbackResult.VALID.equals(vfyResponse.getType()) ) {
            Log.debug("ServerSession["+getJID()+"] dialback successful");
            dialbackComplete = true;
            finishDialback(DialbackResult.VALID);
        }
        else {
            finishDialback(DialbackResult.INVALID);
            Log.debug("ServerSession["+getJID()+"] dialback failed");
            // A failed dialback detaches this session from its parent if it is the inbound one,
            // and closes it after the invalid result is sent.
            if( s2s.getInbound() == this )
                s2s.setInbound(null);
            close ();
        }
    }

}
