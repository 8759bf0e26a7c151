/*
 * Wraps one accepted byte channel as an XML stream and decides, from the peer's opening header,
 * whether it serves a client, a server using dialback or a component, switching the packet
 * dispatcher to match. Received packets go from packetTransferred to that dispatcher, and outgoing
 * packets pass a privacy check in sendNow. The _started flag, guarded by the object's monitor,
 * lets process() wait until start() has opened both stream directions. The authentication flags
 * use the same monitor to hold back validation. After a TLS handshake, resetSession restarts the
 * stream and offers features again, and closing hands the selection key back to the socket
 * listener.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;
import com.sun.im.service.util.StringUtility;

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

public class ClientSession extends StreamEndPoint implements Runnable, PacketListener, StreamStatusListener,
		EndPointListener, SecureByteChannelListener {

	private static final String usesaslName = "iim_server.usesasl";
	private static final String useTLSName = "iim_server.usetls";

	static boolean _useSASL = true;

	static boolean _useTLS = false;

	/**
	 * Per-session copies of the class defaults, so that init can turn TLS off for one plain
	 * channel without changing other sessions.
	 */
	boolean useSASL = _useSASL;
	boolean useTLS = _useTLS;

	/**
	 * Default dispatcher for client traffic; start() replaces it when the header declares a server
	 * or component namespace.
	 */
	ClientPacketDispatcher rq = NMS.get().getClientPacketDispatcher();

	String sessionID;

	SASLMechanismsFeature saslFN;

	/**
	 * Stays null when TLS is off; resetSession still passes it to FSN.remove on an unauthenticated
	 * reset.
	 */
	StartTLSFeature tlsFN = null;

	/**
	 * Feature set sent after the outbound header; it is null only when both TLS and SASL are off,
	 * and start() sends it only while SASL authentication is pending, which needs useSASL.
	 */
	StreamFeatureset FSN;
	ByteChannel channel;

	boolean serverSession = false;

	/**
	 * setLastActivity only moves this forward, while sendNow and process overwrite it with the
	 * current time.
	 */
	private long lastActivity = LazyDate.getTime();

	ServerSocketListener _serverSocketListener;

	boolean _started = false;

	private boolean sendUnavailableCalled = false;

	/**
	 * Opaque handle given back to ServerSocketListener.closeChannel; it is cleared after the first
	 * release so that the channel is closed once.
	 */
	private Object _selectionKey;

	boolean _authenticating = false;

	boolean _saslauthenticating = false;

	boolean isAServer() {
		return serverSession;
	}

	static {
		ServerConfig sc = ServerConfig.getServerConfig();
		String valStr = sc.getSetting(usesaslName, "true");
		_useSASL = StringUtility.getBoolean(valStr, true);

		// TLS defaults to off on Java 1.4 and on for later versions
		if (System.getProperty("java.version").startsWith("1.4")) {
			valStr = sc.getSetting(useTLSName, "false");
			_useTLS = StringUtility.getBoolean(valStr, false);
		} else {
			valStr = sc.getSetting(useTLSName, "true");
			_useTLS = StringUtility.getBoolean(valStr, true);
		}
	}

	protected long getLastActivity() {
		return lastActivity;
	}

	/**
	 * Keeps the later of the two times: with 1000 stored, a call with 900 leaves 1000 and a call
	 * with 1200 stores 1200.
	 */
	protected void setLastActivity(long time) {
		if (lastActivity < time)
			lastActivity = time;
	}

	/**
	 * Leaves the stream unset; init must run before start or process, since both call getStream().
	 */
	protected ClientSession() throws StreamException {
	}

	/**
	 * Order matters: TLS is dropped for a non-secure channel before initFeatures, so STARTTLS is
	 * never advertised there. Listeners are attached before connect, so they are in place once the
	 * stream is connected.
	 */
	protected void init(ByteChannel channel) throws StreamException {
		this.channel = channel;

		// TLS is only possible on a SecureByteChannel
		if (!(channel instanceof SecureByteChannel))
			useTLS = false;

		setStream(jso.createStream("jabber:client"));

		initFeatures();
		setListeners();

		// from entity for non authenticated requests.
		getStream().getOutboundContext().setFrom(new JID(NMS.getName()));

		ChannelStreamSource css = new ChannelStreamSource(channel);

		getStream().connect(css);
	}

	protected ClientSession(ByteChannel channel) throws StreamException {
		init(channel);
	}

	protected ClientSession(ServerSocketListener selector, ByteChannel channel)
			throws StreamException {
		_serverSocketListener = selector;
		init(channel);
	}

	/**
	 * Builds the feature set only if TLS or SASL is on. It adds STARTTLS first, then SASL with
	 * PLAIN as its only mechanism; if the SASL node comes back null, only the log records that no
	 * SASL feature is offered.
	 */
	private void initFeatures() {
		if (useTLS || useSASL) {
			FSN = (StreamFeatureset) getDataFactory().createPacketNode(
					StreamFeatureset.NAME,
					classForName("org.jabberstudio.jso.StreamFeatureset"));
		}
		if (useTLS) {
			tlsFN = (StartTLSFeature) getDataFactory()
					.createElementNode(
							StartTLSFeature.NAME,
							classForName("org.jabberstudio.jso.tls.StartTLSFeature"));
			FSN.add(tlsFN);
		}
		if (useSASL) {
			saslFN = (SASLMechanismsFeature) getDataFactory()
					.createElementNode(
							SASLMechanismsFeature.NAME,
							classForName("org.jabberstudio.jso.sasl.SASLMechanismsFeature"));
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
	 * Waits up to ten times for three seconds (about 30 seconds) while the inbound side stays
	 * connected. wait releases the monitor so that start() can set _started and notify, and any
	 * exception during a wait is ignored so the loop continues.
	 */
	private synchronized boolean waitOpen() {
		for (int tries = 0; (!_started) && (tries++ < 10) && (getStream() != null)
				&& (getStream().getInboundStatus().isConnected());) {
			try {
				wait(3000L);
			} catch (Exception ignore) {
			}
			if (!_started) {
				Log.info("Session[" + getJID() + "] still not started");
			}
		}
		return _started;
	}

	boolean isStarted() {
		return _started;
	}

	/**
	 * Runs the stream opening in order: read the peer header, choose the namespace and dispatcher,
	 * write the outbound header, offer features, mark started, then process input on the calling
	 * thread.
	 */
	public void start() throws StreamException {
		Log.debug("ClientSession start()");

		Stream stream = getStream();
		StreamContext inCtx = stream.getInboundContext();
		StreamContext outCtx = stream.getOutboundContext();
		outCtx.setFrom(NMS.getJID());

		Log.debug("opening inbound");
		// Blocks for up to 30 seconds for the peer's stream header.
		stream.openInbound(30 * 1000L);
		Log.debug("opened inbound");

		String xmppVers = inCtx.getAttributeValue("version");
		// Only a version 1.0 header gets version 1.0 back. An unauthenticated SASL-enabled session
		// is marked as authenticating, which makes start() send the features and makes validate
		// wait.
		if (xmppVers != null && xmppVers.equals("1.0")) {
			if (useSASL || useTLS)
				outCtx.setVersion("1.0");

			Log.debug("[Session] expecting SASL support from client");

			if (!authenticated() && useSASL) {
				setSASLAuthenticating(true);
			}
		}
		// A server header must also declare the dialback namespace under the db prefix; otherwise
		// the stream is rejected with invalid-namespace.
		if (checkNamespace(inCtx, "jabber:server", null)) {
			String id = inCtx.getAttributeValue("id");
			Log.debug("[Session] Incoming server id: " + id);

			if (!checkNamespace(inCtx, "jabber:server:dialback", "db")) {
				Log.debug("Dialback namespace not present: stopping the connection");
				sendStreamError("invalid-namespace");
				close();
				return;
			} else {
				Log.debug("ClientSession: received server header with dialback");
			}

			// outbound stream header
			outCtx.removeNamespace(null, "jabber:client");
			outCtx.addNamespace(null, "jabber:server");
			outCtx.addNamespace("db", "jabber:server:dialback");
			outCtx.setID(AbstractHandler.getUniqueID());
			Log.debug("ClientSession: reply stream header id: "
					+ outCtx.getID());

			// inbound stream sender
			setJID(inCtx.getFrom());
			serverSession = true;

			rq = NMS.get().getS2SPacketDispatcher();
		} else if (checkNamespace(inCtx, "jabber:component:accept", null)) {
			outCtx.removeNamespace(null, "jabber:client");
			outCtx.addNamespace(null, "jabber:component:accept");

			rq = NMS.get().getComponentPacketDispatcher();

			// Component streams get a reply id derived from the inbound stream id instead of a
			// fresh one.
			outCtx.setID(AbstractHandler.getUniqueID(inCtx.getID()));
		}

		Log.debug("[Session] opening outbound");
		stream.openOutbound();

		// offer the stream features after the outbound stream header
		if (!authenticated() && isSASLAuthenticating())
			stream.send(FSN);

		Log.debug("[Session] opened outbound");

		// Wakes a thread blocked in waitOpen, which process() would otherwise leave waiting.
		synchronized (this) {
			_started = true;
			notify();
		}

		Log.debug("[Session] opened.");

		process();
	}

	/**
	 * Restarts the stream after the TLS handshake. For an authenticated user, start() skips the
	 * feature send, so the new set advertising bind and session is sent here afterwards. Otherwise
	 * STARTTLS is removed so it is not offered twice, and start() resends the remaining features.
	 */
	public void resetSession() throws StreamException {

		if (authenticated()) {
			FSN = (StreamFeatureset) getDataFactory()
					.createPacketNode(
							StreamFeatureset.NAME,
							classForName("org.jabberstudio.jso.StreamFeatureset"));
			FSN.addNamespace("stream", "http://etherx.jabber.org/streams");
			// allow the client to bind a resource and start a session after SASL
			FSN.addElement(BindQuery.NAME);
			FSN.addElement(SessionQuery.NAME);
			start();

			getStream().send(FSN);
		} else {
			FSN.remove(tlsFN);
			start();
		}

	}

	/**
	 * Called for both received and sent packets. Exceptions are logged here and never reach the
	 * stream.
	 */
	public void packetTransferred(PacketEvent event) {

		try {
			Packet packet = event.getData();

			if (event.getType().equals(PacketEvent.RECEIVED)) {
				Packet.Type ptype = packet.getType();

				// Things like server notify us of remote logs
				if (packet.getLocalName().equals("log")) {
					String msg = packet.normalizeText();
					String ltype = String.valueOf(ptype);
					if (ltype.equals("error"))
						Log.error("Session[" + getJID() + "] remote-log: "
								+ msg);
					else if (ltype.equals("warn"))
						Log.warning("Session[" + getJID() + "] remote-log: "
								+ msg);
					else if (ltype.equals("info"))
						Log.info("Session[" + getJID() + "] remote-log: " + msg);
					else
						Log.debug("Session[" + getJID() + "] remote-log: "
								+ msg);
					return;
				}

				// turn off logging of authentication and in-band bytestream data
				if (!((((packet instanceof InfoQuery)) && (packet.getType().equals(InfoQuery.SET)) && (packet
						.getExtension("jabber:iq:auth") != null)))
						&& !(packet instanceof SASLAuthPacket)
						&& !((packet instanceof Message) && (packet.getExtension(IBBHandler.NAMESPACE) != null))) {
					Log.xfer("[" + getJID() + "] Received:" + packet);
				}

				if (ptype != null && ptype.equals(Packet.ERROR)) {
					Log.debug("Session[" + getJID()
							+ "] This is an error packet");
				} else {
					Log.debug("Session[" + getJID() + "] processing request");
				}

				// Goes to whichever dispatcher start() selected for this stream type.
				rq.handle(this, packet);

			} else {
				Log.xfer("[" + getJID() + "] Sent:" + packet);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Runs at most once per session. The flag is tested and set under the lock, but the dispatch
	 * runs outside it, and it only acts if the last presence was not already unavailable.
	 */
	protected void sendUnavailable() {
		// avoid processing sendUnavailable twice
		synchronized (this) {
			if (sendUnavailableCalled) {
				return;
			}
			sendUnavailableCalled = true;
		}
		Presence p = getPresence();
		Log.debug("Session[" + getJID() + "] DEBUG sendUnavailable p=" + p);
		if (p != null
				&& !Presence.UNAVAILABLE.equals(p.getType())) {
			Log.debug("Session[" + getJID()
					+ "] sending unavailable presence on behalf of user");
			// Got this connection error on behalf of user. Send
			// unavailable on behalf of user.
			p = getUnavailablePresence();
			rq.handle(this, p);
		}
	}

	public void statusChanged(StreamStatusEvent event) {
		StreamContext sc = event.getContext();
		if (sc.isInbound()) {
			Log.debug("Session[" + getJID() + "] inbound status changed from "
					+ event.getPreviousStatus() + " to "
					+ event.getNextStatus());
		} else {
			Log.debug("Session[" + getJID() + "] outbound status changed from "
					+ event.getPreviousStatus() + " to "
					+ event.getNextStatus());
		}

		// A disconnect can be reported for each direction; the guard in sendUnavailable keeps a
		// second event from sending another unavailable presence.
		if (event.getNextStatus().equals(Stream.DISCONNECTED)) {
			try {
				if (user != null) { // user may not be there if not
									// authenticated
					sendUnavailable();
					user.removeSession(this);
				}

			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
	}

	/**
	 * Privacy lists apply only to LocalUser sessions, and a blocked packet returns false without
	 * being sent. Activity time is updated after any attempted send.
	 */
	public boolean sendNow(Packet packet) throws StreamException {

		// privacy check
		if (getUser() instanceof LocalUser) {

			if (!PrivacyHandler.evaluate(packet, (LocalUser) getUser(),
					getActivePrivacyList(), true)) {
				Log.info("Session[" + getJID()
						+ "] privacy enforced - packet dropped: " + packet);
				return false;
			}
		}

		boolean b = super.sendNow(packet);
		lastActivity = LazyDate.getDate().getTime();
		return b;
	}

	public void run() {
		Log.debug("ClientSession started process()");
		process();
		Log.debug("ClientSession finished process()");
	}

	/**
	 * A channel that is already disconnected is released here without running the stream. A start
	 * timeout uses _close, which skips the graceful stream close.
	 */
	public void process() {
		Stream stream = getStream();
		if (!stream.getInboundStatus().isConnected()) {
			Log.debug("Session[" + getJID()
					+ "] not connected...not processing input");
			if (_serverSocketListener != null) {
				_serverSocketListener.closeChannel(_selectionKey);
				_serverSocketListener = null;
			}

			return;
		}

		try {
			if (!waitOpen()) {
				Log.warning("Timeout reached while starting session");
				_close();
				return;
			}
			Log.debug("Session[" + getJID() + "] processing input");
			stream.process();
			lastActivity = LazyDate.getDate().getTime();
			Log.debug("Session[" + getJID() + "] processed input");
		} catch (StreamException e) {
			Log.printStackTrace(e);
			close();
		}
	}

	public boolean authenticated() {
		if (user != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isSASLAuthenticating() {
		return _saslauthenticating;
	}

	/**
	 * Gives the stream up to 15 seconds to close properly before the forced teardown.
	 */
	public void close() {
		try {
			getStream().close(15000L);
		} catch (StreamException e) {
			Log.printStackTrace(e);
		}

		_close();
	}

	public void disconnected() {
		_close();
	}

	/**
	 * super.disconnected and stream disconnect run on every call, but the channel is released only
	 * while both listener and key are set, so repeat calls log already closed.
	 */
	private void _close() {
		super.disconnected();
		try {
			getStream().disconnect();
		} catch (StreamException e) {
			Log.printStackTrace(e);
		}

		if (_serverSocketListener != null && _selectionKey != null) {
			_serverSocketListener.closeChannel(_selectionKey);
			_serverSocketListener = null;
			_selectionKey = null;
			Log.debug("Session[" + getJID() + "] closed");
		} else {
			Log.debug("Session[" + getJID() + "] already closed");
		}
	}

	public void setSelectionKey(Object o) {
		_selectionKey = o;
	}

	public Object getSelectionKey() {
		return _selectionKey;
	}

	/**
	 * notifyAll wakes the threads blocked in completeAuthentication() or waitOpen().
	 */
	public synchronized void setAuthenticating(boolean b) {
		_authenticating = b;
		notifyAll();
	}

	public synchronized void setSASLAuthenticating(boolean b) {
		_saslauthenticating = b;
		notifyAll();
	}

	/**
	 * Blocks until neither password nor SASL authentication is in progress, for at most ten
	 * waits of three seconds; an interrupt ends the wait.
	 */
	public synchronized void completeAuthentication() {
		if ((!_authenticating) && (!_saslauthenticating))
			return;
		int tries = 0;
		// tries++ < 10 allows at most ten waits, and the method can return with a flag still set.
		// An interrupt restores the thread's interrupt status and stops waiting.
		while (((_authenticating) || (_saslauthenticating)) && tries++ < 10) {
			try {
				wait(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return;
	}

	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Waits for any authentication in progress first. It rejects a session with no user as
	 * not-authorized and one SSO.refresh refuses as connection-timeout, closing the stream in both
	 * cases.
	 */
	boolean validate(Packet packet) {
		completeAuthentication();

		if (!authenticated() || getUser() == null) {
			Log.error("unknown> issued command without logging on first");
			sendStreamError("not-authorized");
			close();
			return false;
		}
		else if (!(SSO.refresh(getUser()))) {
			Log.info("session expired: " + getUser().getUID());
			sendStreamError("connection-timeout");
			close();
			return false;
		}

		return super.validate(packet);

	}

	// provides access to the secure channel
	ByteChannel getChannel() {
		return channel;
	}

	// start-tls received
	boolean startTLS(ByteBuffer bb) {
		if (getChannel() instanceof SecureByteChannel)
			return ((SecureByteChannel) getChannel()).startTLS(bb, this);
		else {
			Log.warning("Session[" + getJID()
					+ "] invoking start-tls on no secure session");
			return false;
		}
	}

	// success
	public void securityHandshakeComplete() {
		// reset
		try {
			Log.warning("Session[" + getJID() + "] ssl handshake complete");
			// A StreamException while restarting forces the connection down.
			resetSession();
		} catch (StreamException se) {
			Log.printStackTrace(se);
			_close();
		}
	}

	// failure
	public void securityHandshakeFailed() {
		_close();
	}

	/**
	 * Turns a missing class into an Error with the original cause, so callers need no checked
	 * exception handling.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}
}
