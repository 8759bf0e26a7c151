/*
 * Runs one inbound XMPP stream over a byte channel. init creates the stream, builds the
 * STARTTLS/SASL feature set, attaches this object as listener and connects the stream. start reads
 * the peer's stream header, chooses the client, server-dialback or component dispatcher from its
 * namespace, opens the outbound side, offers the features and processes input. Received packets
 * reach packetTransferred, which hands them to that dispatcher, and a drop from OPENED sends an
 * unavailable presence and detaches the user. Threads meet on this object's monitor: process waits
 * for _started, and completeAuthentication waits for both authenticating flags to clear.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;
import com.sun.im.service.util.StringUtility;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.jabberstudio.jso.sasl.SASLAuthPacket;
import org.jabberstudio.jso.sasl.SASLMechanismsFeature;
import org.jabberstudio.jso.tls.StartTLSFeature;
import org.jabberstudio.jso.x.core.BindQuery;
import org.jabberstudio.jso.x.core.SessionQuery;

/**
 * Represents a client session 
 */
public class ClientSession extends StreamEndPoint 
    implements Runnable, PacketListener, StreamStatusListener,
    EndPointListener, SecureByteChannelListener {

    private static final String usesaslName = 
	"iim_server.usesasl";
    private static final String useTLSName = 
	"iim_server.usetls";

    /**
     * Class-wide defaults that the static block fills once from server configuration when the
     * class loads; each new session copies them below.
     */
    static boolean _useSASL = true;
    static boolean _useTLS = false;

    /**
     * Per-session copies; init can turn useTLS off for one channel without changing the class
     * default.
     */
    boolean useSASL = _useSASL;
    boolean useTLS = _useTLS;

    /**
     * Dispatcher for received packets; it starts as the client dispatcher and start replaces it
     * for server and component streams.
     */
    ClientPacketDispatcher rq = NMS.get().getClientPacketDispatcher();

    String sessionID;
    SASLMechanismsFeature saslFN;
    StartTLSFeature tlsFN = null;
    /**
     * Feature set that start sends after the outbound header while SASL authentication is pending;
     * it stays null when neither TLS nor SASL is enabled.
     */
    StreamFeatureset FSN;

    ByteChannel channel;

    boolean serverSession = false;

    private boolean _rosterRequested = false;

    static {
	ServerConfig sc = ServerConfig.getServerConfig();
	String valStr = 
	    sc.getSetting(usesaslName, "true");
	_useSASL = 
	    StringUtility.getBoolean(valStr, true);
	// The TLS default given to the lookup depends on the running Java: "false" when java.version
	// starts with 1.4 and "true" otherwise; an explicit iim_server.usetls setting is parsed in
	// both cases.
	if (System.getProperty("java.version").startsWith("1.4")) {
	    // TLS defaults to off on Java 1.4
	    valStr = 
		sc.getSetting(useTLSName, "false");
	    _useTLS = 
		StringUtility.getBoolean(valStr, false);
	} else {
	    valStr = 
		sc.getSetting(useTLSName, "true");
	    _useTLS = 
		StringUtility.getBoolean(valStr, true);
	}
     }

    boolean rosterRequested() {
	return _rosterRequested;
    }

    void setRosterRequested(boolean b) {
	_rosterRequested = b;
    }

    /**
     * Millisecond timestamp from LazyDate, set at construction, when run starts and after each
     * successful sendNow.
     */
    private long lastActivity = LazyDate.getDate().getTime();

    protected long getLastActivity() {
	Log.debug("Session[" + getJID() + "] last activity = " + lastActivity);
	return lastActivity;
    }

    /**
     * Leaves channel and stream unset; the stream is only usable once init has been called.
     */
    protected ClientSession() 
	throws StreamException {
    }

    protected void init(ByteChannel channel)
	throws StreamException {
	
	this.channel = channel;
	// TLS is offered only over a SecureByteChannel that is not already using TLS, so a plain
	// channel or an already encrypted one gets no starttls feature.
	if (!(channel instanceof SecureByteChannel) || ((SecureByteChannel) channel).usingTLS()) {
	    // forced 
	    useTLS = false;
	}
	// The stream is created, given its features and listeners and given its sender address, and
	// only then connected to the channel.
	setStream(jso.createStream("jabber:client"));
	initFeatures();
	setListeners();
	getStream().getOutboundContext().setFrom(new JID(NMS.getName()));
	ChannelStreamSource css = new ChannelStreamSource(channel);
	getStream().connect(css);
    }

    protected ClientSession(ByteChannel channel) 
	throws StreamException {
	init(channel);
    }

    protected ClientSession(ServerSocketListener selector, ByteChannel channel) 
	throws StreamException {
	_serverSocketListener = selector;
	init(channel);
    }

    private void initFeatures() {
	// One feature set is built if either feature is on; starttls goes in first, then SASL with
	// only the PLAIN mechanism. If the factory returns no SASL node, the set is sent without it.
	if (useTLS || useSASL) {
	    FSN = (StreamFeatureset) getDataFactory().
		createPacketNode(StreamFeatureset.NAME, StreamFeatureset.class);
	}
	if (useTLS) {
	    tlsFN = (StartTLSFeature) getDataFactory().
		createElementNode(StartTLSFeature.NAME, StartTLSFeature.class);
	    FSN.add(tlsFN);
	}
	if (useSASL) {
	    saslFN = (SASLMechanismsFeature) getDataFactory().
		createElementNode(SASLMechanismsFeature.NAME, SASLMechanismsFeature.class);
	    if (saslFN == null) {
		Log.debug("[Session] saslFN is null");
	    } else {
		saslFN.addMechanismName("PLAIN");
		FSN.add(saslFN);
	    }
	}
    }

    private void setListeners() {
	getStream().addPacketListener(this);
	getStream().addStreamStatusListener(this);
    }

    /**
     * Waits at most 10 rounds of wait(3000), about 30 seconds, for start to set _started, leaving
     * early once the stream is gone or its inbound side is no longer connected. An interrupt just
     * ends the current round, and the result is _started as it stands at the end.
     */
    private synchronized boolean waitOpen() {
        int tries = 0;
	while (!_started && tries++ < 10 &&
                getStream() != null && getStream().getInboundStatus().isConnected()) {
	    try {
		wait(3000);
	    } catch (Exception e) {}
	    if (!_started) {
		Log.info("Session[" + getJID() + "] still not started");
	    }
	}
	return _started;
    }

    public void start()
	throws StreamException {

        Log.debug("ClientSession start()");

	Stream stream = getStream();

	StreamContext inCtx = stream.getInboundContext();
	StreamContext outCtx = stream.getOutboundContext();
	
	outCtx.setFrom(NMS.getJID());

        Log.debug("opening inbound");
	// Blocks with a 30000 timeout until the peer's stream header arrives, so that its attributes
	// and namespaces can be read below.
	stream.openInbound(30000);
        Log.debug("opened inbound");

	String xmppVers = inCtx.getAttributeValue("version");
	// Only a header with version "1.0" gets a versioned reply and puts an unauthenticated session
	// into SASL mode; without a version no feature set is sent.
	if (xmppVers != null && xmppVers.equals("1.0")) {
	    if (useSASL || useTLS) {
		outCtx.setVersion("1.0");
	    }
	    Log.debug("[Session] expecting SASL support from client");
	    if (!authenticated() && useSASL) {
		setSASLAuthenticating(true);
	    }
	}
	if (checkNamespace(inCtx, "jabber:server", null)) {
	    // starts a server session
	    String id = inCtx.getAttributeValue("id");
	    Log.debug("[Session] Incoming server id: " + id);
	    // A server stream must declare the dialback namespace under the "db" prefix; otherwise it
	    // receives an invalid-namespace stream error and is closed before any outbound header is
	    // opened.
	    if (!checkNamespace(inCtx, "jabber:server:dialback", "db")) {
		Log.debug("Dialback namespace not present: stopping the connection");
		sendStreamError("invalid-namespace");
		close();
		return;
	    }
	    Log.debug("ClientSession: received server header with dialback");
	    // The reply header swaps the default namespace to jabber:server, declares dialback, gets a
	    // fresh unique id, takes the peer's from address as the session JID and routes packets
	    // through the server-to-server dispatcher.
	    outCtx.removeNamespace(null, "jabber:client");
	    outCtx.addNamespace( null, "jabber:server");
	    outCtx.addNamespace( "db", "jabber:server:dialback");                  
	    // Set stream Id
	    outCtx.setID(AbstractHandler.getUniqueID());
	    Log.debug("ClientSession: reply stream header id: " + outCtx.getID());
	    setJID(inCtx.getFrom());
	    serverSession = true;
	    rq = NMS.get().getS2SPacketDispatcher();
	} else if (checkNamespace(inCtx, "jabber:component:accept", null)) {
	    // starts a component session
	    outCtx.removeNamespace(null, "jabber:client");
	    // A component stream gets an id derived from its inbound id; ComponentPacketDispatcher
	    // later checks the component's handshake against this outbound id.
	    outCtx.addNamespace( null, "jabber:component:accept");
	    rq = NMS.get().getComponentPacketDispatcher();
	    // Set stream Id
	    outCtx.setID(AbstractHandler.getUniqueID(inCtx.getID()));
	}
        Log.debug("[Session] opening outbound");
	stream.openOutbound();
	// The feature set is sent only while unauthenticated and in SASL mode, which is set only when
	// useSASL is true, so FSN is non-null here.
	if (!authenticated() && isSASLAuthenticating()) {
	    stream.send(FSN);
	}
        Log.debug("[Session] opened outbound");

	// Set and signalled only after the outbound side is open, so a thread blocked in waitOpen can
	// go on; notify wakes a single waiter.
	_started = true;
	synchronized (this) {
	    notify();
	}
        Log.debug("[Session] opened.");
 			
	// Input is then processed on the calling thread.
	process(); 
    }

    public void resetSession() 
	throws StreamException {
	// reset session
	if (authenticated()) {
	    // When the restart follows authentication, a new feature set advertising bind and session
	    // is sent after the restarted header. Otherwise starttls is removed so TLS is not offered
	    // a second time, and start resends the remaining SASL features.
	    FSN = (StreamFeatureset) getDataFactory().
		createPacketNode(StreamFeatureset.NAME, StreamFeatureset.class);
	    FSN.addNamespace("stream", "http://etherx.jabber.org/streams");
	    FSN.addElement(BindQuery.NAME);
	    FSN.addElement(SessionQuery.NAME);
	    start();
	    getStream().send(FSN);
	} else {
	    FSN.remove(tlsFN);
	    start();
	}
    }

    public void packetTransferred(PacketEvent event) {
	try {
	    Packet packet = event.getData();
	    if (event.getType().equals(PacketEvent.RECEIVED)) {
		
		Packet.Type ptype = packet.getType();

		// Elements named "log" carry client log text: type error, warn and info map to those log
		// levels, any other type to debug, and the element is never dispatched.
		if (packet.getLocalName().equals("log")) {
		    // this is a remote log packet from the client
		    String msg = packet.normalizeText();
		    String ltype = String.valueOf(ptype);
		    if (ltype.equals("error")) {
			Log.error("Session[" + getJID() + "] remote-log: " + msg);
		    } else if (ltype.equals("warn")) {
			Log.warning("Session[" + getJID() + "] remote-log: " + msg);
		    } else if (ltype.equals("info")) {
			Log.info("Session[" + getJID() + "] remote-log: " + msg);
		    } else {
			Log.debug("Session[" + getJID() + "] remote-log: " + msg);
		    }
		    return;
		}
		// don't log clear passwords, SASL exchanges or in-band streaming packets
		if ((!(packet instanceof InfoQuery) ||
		     !packet.getType().equals(InfoQuery.SET) ||
		     packet.getExtension("jabber:iq:auth") == null)
		    && !(packet instanceof SASLAuthPacket)
		    && !(packet instanceof Message && 
			 packet.getExtension(IBBHandler.NAMESPACE) != null)) {
		    Log.debug("ClientSession[" + getJID() + 
			      "] packetTransferred: received: " + packet);
		}
		if (ptype != null && ptype.equals(Packet.ERROR)) {
		    Log.debug("Session[" + getJID() + "] This is an error packet");
		} else {
		    Log.debug("Session[" + getJID() + "] processing request");
		}
		// Every other received packet, error packets included, goes to the current dispatcher.
		rq.handle(this, packet);
	    } else {
		Log.debug("ClientSession[" + getJID() + 
			  "] packetTransferred, sent: " + packet);
	    }
	} catch (Exception e) {
	    // Exceptions are logged here and not thrown back into the stream's listener call.
	    Log.printStackTrace(e);
	}
    }

    private void sendUnavailable() {
	// send out an unavailable presence if session 
	// has not sent one yet
	Presence p = getPresence();
	Log.debug("Session[" + getJID() + "] DEBUG sendUnavailable p=" + p);
	// An unavailable presence is synthesized only when a last presence exists and is not already
	// unavailable, and it is routed as if the user had sent it.
	if (p != null && !Presence.UNAVAILABLE.equals(p.getType())) {
	    // send out presence on behalf of the user
	    Log.debug("Session[" + getJID() + "] sending unavailable presence on behalf of user");
	    p = getUnavailablePresence();
	    rq.handle(this, p);
	}
    }

    public void statusChanged(StreamStatusEvent event) {
	StreamContext sc = event.getContext();
	if (sc.isInbound()) {
	    Log.debug("Session[" + getJID() + "] inbound status changed from " + 
		      event.getPreviousStatus() + " to " +
		      event.getNextStatus());
	} else {
	    Log.debug("Session[" + getJID() + "] outbound status changed from " + 
		      event.getPreviousStatus() + " to " +
		      event.getNextStatus());
	}
	// Either direction moving from OPENED to CLOSED or DISCONNECTED ends the session. Because user
	// is cleared under the lock, a second such event, for example from the other direction,
	// neither resends presence nor removes the session again.
	if (event.getPreviousStatus().equals(Stream.OPENED) &&
	    (event.getNextStatus().equals(Stream.CLOSED) ||
	     event.getNextStatus().equals(Stream.DISCONNECTED))) {
	    if (user != null) {
		sendUnavailable();
	    }
	    synchronized (this) {
		if (user != null) {
		    user.removeSession(this);
		    user = null;
		}
	    }
	}
	if (event.getNextStatus().equals(Stream.DISCONNECTED)) {
	    if (!event.getPreviousStatus().equals(Stream.CLOSED) &&
		event.getPreviousStatus().equals(Stream.OPENED)) {
		// unexpected event
	    }
	}
    }

    public boolean sendNow(Packet packet) 
	throws StreamException {

	// For local users the active privacy list is checked first; a blocked packet is dropped with
	// no error and the method returns false.
	if (getUser() instanceof LocalUser) {
	    if (!PrivacyHandler.evaluate(packet, (LocalUser) getUser(), getActivePrivacyList(), true)) {
		// if privacy rules are to block the message, just drop it
		// don't send any error
		Log.info("Session[" + getJID() + "] privacy enforced - packet dropped: " + packet);
		return false;
	    }
	}

	boolean b = super.sendNow(packet);
	// Recorded only after super.sendNow returns without throwing.
	lastActivity = LazyDate.getDate().getTime();
	return b;
    }

    public void run() {
	lastActivity = LazyDate.getDate().getTime();
        Log.debug("ClientSession started process()");
	process();
        Log.debug("ClientSession finished process()");
    }

    public void process() {

	Stream stream = getStream();
	// When the inbound side disconnected before processing began, the selection key is handed back
	// to the listener once and no stream work is done.
	if (!stream.getInboundStatus().isConnected()) {
	    Log.debug("Session[" + getJID() + "] not connected...not processing input");
	    // in case you got a disconnect while not started
	    // close the socket
	    if (_serverSocketListener != null) {
		_serverSocketListener.closeChannel(_selectionKey);
		_serverSocketListener = null;
	    }
	    return;
	}

	try {

	    // A timeout while waiting for start, or any StreamException during processing, tears down
	    // stream, channel and selection key through _close.
	    if (!waitOpen()) {
		Log.warning("Timeout reached while starting session");
		_close();
		return;
	    }
	    Log.debug("Session[" + getJID() + "] processing input");
	    stream.process();	    
	    Log.debug("Session[" + getJID() + "] processed input");
	} catch (StreamException e) {
	    Log.printStackTrace(e);
	    _close();
	}
	return;
    }

    public boolean authenticated() {
	// Authentication is modelled only by the presence of a user.
	return user != null;
    }

    public java.net.InetAddress getClientAddress() {
	// Gives the peer address only for a SocketChannel; for any other ByteChannel type it returns
	// null.
	return (channel instanceof java.nio.channels.SocketChannel)
	    ? ((java.nio.channels.SocketChannel) channel).socket().getInetAddress() : null;
    }

    public boolean isSASLAuthenticating() {
	return _saslauthenticating;
    }

    public void close() {
	try {
	    // Tries an orderly stream close with a 15000 timeout, then always tears the connection
	    // down, even when the close failed.
	    getStream().close(15000);
	} catch (StreamException e) {
	    Log.printStackTrace(e);
	}
	_close();
    }

    ServerSocketListener _serverSocketListener;

    public void disconnected() {
	_close();
	super.disconnected();
    }

    private void _close() {
	try {
	    // Each step's failure is only logged, so the later steps still run; clearing the listener
	    // makes any later call skip closeChannel.
	    getStream().disconnect();
	} catch (StreamException e) {
	    Log.printStackTrace(e);
	}
	if (channel != null) {
	    try {
		channel.close();
	    } catch (IOException e) {
		Log.printStackTrace(e);
	    }
	}
	if (_serverSocketListener != null) {
	    _serverSocketListener.closeChannel(_selectionKey);
	    _serverSocketListener = null;
	}
    }

    boolean _started = false;


    private Object _selectionKey;
    boolean _authenticating = false;
    boolean _saslauthenticating = false;

    public void setSelectionKey(Object o) {
	_selectionKey = o;
    }

    public synchronized void setAuthenticating(boolean b) {
	_authenticating = b;
	notifyAll();
    }

    public synchronized void setSASLAuthenticating(boolean b) {
	_saslauthenticating = b;
	notifyAll();
    }

    /**
     * Returns at once when neither flag is set; otherwise waits up to 10 rounds of 3 seconds for
     * the setters' notifyAll. An interrupt restores the flag and stops the wait, and nothing
     * reports whether authentication finished, so callers check authenticated afterwards.
     */
    public synchronized void completeAuthentication() {
	if (!_authenticating && !_saslauthenticating) {
	    return;
	}
	int tries = 0;
	while ((_authenticating ||
	       _saslauthenticating) && tries++ < 10) {
	    try {
		wait(3000);
	    } catch (InterruptedException e) {
		Thread.currentThread().interrupt();
		break;
	    }
	}
    }

    public String getSessionID() {
	return sessionID;
    }

    boolean validate(Packet packet) {
	// Waits for any pending authentication, then rejects an unauthenticated session with
	// not-authorized and a session whose SSO refresh fails with connection-timeout, closing the
	// stream in both cases.
	completeAuthentication();
	if (!authenticated() || getUser() == null) {
	    // not authenticated yet
	    Log.error("unknown> issued command without logging on first");
	    sendStreamError("not-authorized");
	    close();
	    return false;
	}
	if (!SSO.refresh(getUser())) {
	    Log.info("session expired: " + getUser().getUID());
	    sendStreamError("connection-timeout");
	    close();
	    return false;
	}
	// check for a proper from attribute
	JID from = packet.getFrom();
	if (from != null) {
	    String resource = from.getResource();
	    // A from is kept only if its bare JID is the user's, its resource is non-empty and the
	    // user has a session with that resource; for example another user's address, or a bare
	    // JID, is replaced by this session's JID.
	    if (!from.toBareJID().equals(getUser().getJID().toBareJID()) ||
		resource == null || resource.length() == 0 ||
		getUser().getSession(resource) == null) {
		// warn and use the session address instead
		Log.info("User[" + getJID() + "] invalid from: " + from);
		packet.setFrom(getJID());
	    }
	}
	if (packet.getFrom() == null) {
	    packet.setFrom(getJID());
	}
	return true;
    }

    //
    // TLS support
    //

    ByteChannel getChannel() {
	return channel;
    }

    boolean startTLS(ByteBuffer bb) {
	if (getChannel() instanceof SecureByteChannel) {
	    // Passes this session as listener so the channel reports back through
	    // securityHandshakeComplete or securityHandshakeFailed; a channel that is not a
	    // SecureByteChannel gets a warning and false.
	    return ((SecureByteChannel) getChannel()).startTLS(bb, this);
	} else {
	    Log.warning("Session[" + getJID() + "] invoking start-tls on no secure session");
	}
	return false;
    }

    public void securityHandshakeComplete() {
	try {
	    Log.warning("Session[" + getJID() + "] ssl handshake complete");
	    // A finished handshake restarts the XMPP stream over the encrypted channel; if the restart
	    // fails, the connection is closed.
	    resetSession();
	} catch (StreamException se) {
	    Log.printStackTrace(se);
	    _close();
	}
    }

    public void securityHandshakeFailed() {
	_close();
    }

    /**
     * Tests an idle connection with two spaces (whitespace between stanzas); a failed write
     * closes the session.
     */
    void tickle(long now) {
	try {
	    // The lock on the stream keeps these two bytes from being written while other code holding
	    // it writes; a failed write goes through disconnected, which also runs _close and the
	    // superclass handling.
	    synchronized (getStream()) {
		getChannel().write(ByteBuffer.wrap(new byte[] {' ', ' '}));
	    }
	} catch (IOException e) {
	    Log.info("Session[" + getJID() + "] closing inactive connection");
	    disconnected();
	}
    }
}
