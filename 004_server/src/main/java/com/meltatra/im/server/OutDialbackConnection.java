/*
 * Checks a dialback key for a ServerSession by opening its own connection to the peer host. The
 * constructor connects, opens the stream and sends a db:verify carrying the key and the initiating
 * stream ID. When a typed verify reply arrives, packetTransferred passes it to
 * session.finishDialback and queues close on the worker. If both stream directions disconnect
 * before a reply, statusChanged reports INVALID to the session instead. Until dialbackComplete is
 * set, send() only lets dialback packets through.
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.net.UnknownHostException;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;

class OutDialbackConnection extends OutConnection implements Runnable, StreamStatusListener, PacketListener, EndPointListener
{

    private String dialbackVerifyKey;
    
    private String _initiatingStreamID;
    
    /**
     * Declared again here, so this class reads and writes its own flag rather than OutConnection's
     * field of the same name.
     */
    boolean dialbackComplete = false;

    DialbackResult.Type dialbackResult = DialbackResult.INVALID;

    ServerSession session;
    
    

    protected OutDialbackConnection(ServerSession session, String host,
				    String domain, boolean usessl,
				    String verifyKey, String id)
	throws UnknownHostException, IOException, StreamException {
    	// The superclass constructor only stores host, domain and SSL choice; no socket is opened
    	// until start() below.
    	super(host,domain,usessl);

    	dialbackVerifyKey = verifyKey;
    	_initiatingStreamID = id;
    	this.session = session;

    	Log.debug("OutDialbackConnection[" + getJID() +
		  "] Creating, host=" + host + " domain=" + domain);
    	// Connecting inside the constructor means a failure throws out of it, after start() has
    	// already closed the connection.
    	start();
    }
    
    public void packetTransferred(PacketEvent event) {
    	Packet packet = (Packet) event.getData();
	if (event.getType().equals(PacketEvent.RECEIVED)) {
	    Log.debug("OutDialbackConnection[" + getJID() +
		      "] packetTransferred: received, type=" + packet.getType() + " " + packet);
	    Packet.Type type = packet.getType();
	    if (type == Packet.ERROR) {
		Log.debug("OutDialbackConnection[" + getJID() +
			  "] This is an error packet");
	    }
	    else if (packet instanceof DialbackVerify) {
		Log.debug("OutDialbackConnection[" + getJID() +
			  "] Received verify to=" + packet.getTo() +
			  " from=" + packet.getFrom() + " id=" +
			  packet.getID() + " type=" + type);
		// A verify that carries a type is the peer's answer; one without a type is a request,
		// which is dropped.
		if (type != null) {
		    // Set before finishDialback, so a later disconnect seen by statusChanged does not also
		    // report INVALID.
		    dialbackComplete = true;
	    	    session.finishDialback((DialbackVerify) packet);
		    // close() runs later on the worker thread rather than inside this listener call.
		    worker.addRunnable(new Runnable() {
			    public void run() {
		    		close();
			    }
			});
		} else {
		    Log.warning("OutDialbackConnection[" + getJID() +
			      "] Received a dialback-verification request - dropping");
		}
		// Returns without detach, so only the other received packets and every sent packet are
		// detached below.
		return;
            }
	    else {
		Log.warning("OutDialbackConnection[" + getJID() +
			    "] received an unexpected packet: " + packet);
	    }
	} else {
	    Log.debug("OutDialbackConnection[" + getJID() +
		      "] packetTransferred, sent: " + packet);
	}
	packet.detach();
    }
    
    public void run() {
    	process();
    }

    public void send(Packet packet) {
	// For example, a chat message sent before completion is logged and dropped, while a
	// DialbackResult or DialbackVerify is sent at any time.
	if (!dialbackComplete && !(packet instanceof DialbackResult) &&
	    ! (packet instanceof DialbackVerify)) {
	    Log.info("OutDialbackConnection[" + getJID() +
		     "] dialback not complete - cannot send");
	} else {
	    try {getStream().send(packet);}
	    catch (Exception e) {
		Log.printStackTrace(e);
	    }
	}
    }
    
    private void start()
	throws UnknownHostException, IOException, StreamException {
	
    	Log.debug("OutDialbackConnection[" + getJID() +
		  "] Creating stream to " + hp);

    	// Stays false if connect, open or the send throws; the finally block then closes the
    	// connection and the exception still propagates.
    	boolean started = false;
    	try {
    	connect();
    	open();

	
    	// The verify is addressed to the peer, carries the key under test with the initiating
    	// stream's ID, and comes from this server's JID.
    	DialbackVerify p =
	    (DialbackVerify)getDataFactory().createPacketNode(DialbackVerify.NAME);
    	p.setTo(getJID());
    	p.setKey(dialbackVerifyKey);
    	p.setID(_initiatingStreamID);
    	p.setFrom(NMS.getJID());
    	getStream().send(p);
    	started = true;
    	} finally {
    	    if (!started) {
    		// the caller answers INVALID, so the close must not answer it again
    		dialbackComplete = true;
    		close();
    	    }
    	}
    }
    
    
    public void statusChanged(StreamStatusEvent event) {
	StreamContext sc = event.getContext();
	if (sc.isInbound()) {
	    Log.debug("OutDialbackConnection[" + getJID() +
		      "] inbound status changed from " +
		      event.getPreviousStatus() + " to " +
		      event.getNextStatus());
	} else {
	    Log.debug("OutDialbackConnection[" + getJID() +
		      "] outbound status changed from " +
		      event.getPreviousStatus() + " to " +
		      event.getNextStatus());
	}
	if (event.getPreviousStatus().equals(Stream.OPENED)
	    && (!event.getNextStatus().equals(Stream.CLOSED))
	    && event.getNextStatus().equals(Stream.DISCONNECTED)) {
	}
        Stream stream = getStream();
        // Acts only once both directions are disconnected; clearing the stream makes any later
        // process() cancel the worker registration.
        if ((stream.getInboundStatus().equals(Stream.DISCONNECTED)) &&
	    (stream.getOutboundStatus().equals(Stream.DISCONNECTED))) {
            // if it gets here it worked.
            setStream(null);
	    // The session hears INVALID only if no typed verify answer arrived first.
	    if (!dialbackComplete) {
		session.finishDialback(DialbackResult.INVALID);
		worker.addRunnable(new Runnable() {
                        public void run() {
			    close();
			}
		    });
	    }
        }
    }
    
}
