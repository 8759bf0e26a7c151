package com.meltatra.im.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.tls.StartTLSPacket;

/**
 * An Outbound connection used to send a dialback verification request.
 */
class OutDialbackConnection extends OutConnection implements Runnable,StreamStatusListener, PacketListener,  EndPointListener, StreamFeaturesListener {

    /** store dialback verify key sent while sending db:verify */
    private String dialbackVerifyKey;

    /** store the stream id of the inbound stream used to send dialback verify */
    private String _initiatingStreamID;
    /**
     * This field hides OutConnection.dialbackComplete. Code in this class reads and writes this
     * one only.
     */
    boolean dialbackComplete=false;
    DialbackResult.Type dialbackResult = DialbackResult.INVALID;
    ServerSession session;
    String _peerID;

    /**
     * Creates an outbound connection and starts it.
     * @param domain the remote domain; may be null if host is given.
     *
     */
    protected OutDialbackConnection(ServerSession session, String host, String domain, boolean usessl,
				    boolean requiressl, String verifyKey, String id)
	throws UnknownHostException, IOException, StreamException, InstantiationException,
	IllegalAccessException, InvocationTargetException  {
	// Fields below must be set before start(), because stream callbacks from connect() and open()
	// already use session and the verify key.
	super(host,domain,usessl,requiressl);
	dialbackVerifyKey = verifyKey;
	_initiatingStreamID = id;
	this.session = session;
	_peerID = session.getPeerID();
	if(Log.dbgon()) {
	    Log.debug("OutDialbackConnection["+_peerID+"] Creating, host="+host+" domain="+domain);
	}
	start();
    }


    /** Returns true if I am authenticated */
    public boolean authenticated() {
	return false;
    }


    /**
     * Process a packet transferred on the connection.
     * A received db:verify result is handed to the session and the
     * connection is closed; STARTTLS answers drive the TLS negotiation.
     */
    public void packetTransferred(PacketEvent event) {
	Packet packet = event.getData();
	if (event.getType().equals(PacketEvent.RECEIVED)) {
	    Log.xfer("["+_peerID+"] Received: "+packet);
	    Packet.Type type = packet.getType();
	    if (type == Packet.ERROR) {
		if(Log.dbgon()) {
		    Log.debug("OutDialbackConnection["+_peerID+"] This is an error packet");
		}
	    } else if (packet instanceof  DialbackVerify) {
		// A db:verify carrying a type is the answer to our request. One without a type is a
		// request, which this connection does not serve.
		if(type != null) {
		    /**
		     * These are the routing attributes:
		     * <db:verify to="a.example" from="b.example"
		     * id="457143092">KEY</db:verify>
		     * <db:verify from="a.example" to="b.example"
		     * id="457143092" type="valid"/>
		     */
		    if(Log.dbgon()) {
			Log.debug("OutDialbackConnection["+_peerID+"] idb_state=1 Received verify to="+packet.getTo()+" from="+packet.getFrom()+" id="+packet.getID()+" type="+type);
		    }
		    // Set before finishDialback, so the later disconnect in statusChanged does not also
		    // report INVALID.
		    dialbackComplete = true;
		    session.finishDialback((DialbackVerify)packet);
		    // The close is queued on the worker rather than run inside the packet callback.
		    getWorker().addRunnable(new Runnable() {
			    public void run() {
				close();
			    }});
		} else {
		    Log.warning("OutDialbackConnection["+_peerID+"] Received a dialback-verification request - dropping");
		}
		return;
	    } else if (packet instanceof StartTLSPacket) {
		// proceed starts the TLS handshake. Any other STARTTLS answer ends the connection.
		if(packet.getNSI().equals(StartTLSPacket.NAME_PROCEED)) {
		    starttls();
		} else {
		    close();
		}
	    } else if(!(packet instanceof StreamFeatureset)) {
		Log.warning("OutDialbackConnection["+_peerID+"] received an unexpected packet: "+packet);
	    }
	} else {
	    Log.xfer("OutDialbackConnection["+_peerID+"] Sent: "+packet);
	}
	// detach packet, so that it can be garbage collected
	packet.detach();
    }

    /**
     * Establish a connection to the remote domain.
     */
    private void start()
	throws UnknownHostException, IOException, StreamException, InstantiationException, IllegalAccessException, InvocationTargetException {
	if(Log.dbgon()) {
	    Log.debug("OutDialbackConnection["+_peerID+"] Creating stream to "+hp);
	}
	// connect() must come first, because open() needs a connected stream.
	connect();
	open();
    }

    private void sendDialbackVerify() throws StreamException {
	DialbackVerify p = (DialbackVerify) getDataFactory().createPacketNode(DialbackVerify.NAME);
	/* dialback result must be sent to the remote domain on which dialback was
	 * requested
	 */
	p.setTo(session.getParent().getJID());
	p.setKey(dialbackVerifyKey);
	p.setID(_initiatingStreamID);
	p.setFrom(session.getParent().getLocalJID());
	if(Log.dbgon()) {
	    Log.debug("OutDialbackConnection["+_peerID+"] idb_state=0 sending db:verify");
	}
	getStream().send(p);
    }

    public void streamNegotiated() {
	try {
	    sendDialbackVerify();
	} catch(Exception e) {
	    Log.printStackTrace(e);
	    Log.info("OutDialbackConnection["+_peerID+"] failed to send dialback verify request");
	    // If the request cannot be sent, the dialback fails, and both the session and this
	    // connection close.
	    dialbackComplete = true;
	    session.finishDialback(DialbackResult.INVALID);
	    session.close();
	    getWorker().addRunnable(new Runnable() {
		    public void run() {
			close();
		    }
		});}
    }
    public void statusChanged(StreamStatusEvent event) {
	try {
	    // Runs the base namespace check and negotiation first.
	    super.statusChanged(event);
	    StreamContext sc = event.getContext();
	    if(sc.isInbound()) {
		if(Log.dbgon()) {
		    Log.debug("OutDialbackConnection["+_peerID+"] inbound status changed from "+event.getPreviousStatus()+" to "+event.getNextStatus()+" channel="+sockCh);
		}
	    } else {
		if(Log.dbgon()) {
		    Log.debug("OutDialbackConnection["+_peerID+"] outbound status changed from "+event.getPreviousStatus()+" to "+event.getNextStatus()+" channel="+sockCh);
		}
	    }
	    Stream stream = getStream();
	    if(stream != null) {
		// Both directions gone before an answer arrived means the dialback is reported INVALID, so
		// the session does not wait for a result.
		if((stream.getInboundStatus().equals(Stream.DISCONNECTED) &&
		    stream.getOutboundStatus().equals(Stream.DISCONNECTED))) {
		    if(!dialbackComplete) {
			session.finishDialback(DialbackResult.INVALID);
		    }
		    disconnected();
		}
	    }
	} catch(Exception e) {
	    Log.printStackTrace(e);
	}
    }
}
