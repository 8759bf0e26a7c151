/*
 * Opens a server-to-server socket to a remote domain, using an explicit host on port 5269 or else
 * an SRV lookup, and runs a "jabber:server" stream over a buffered channel registered with a
 * select worker. Callers must run connect() before open(); open() sends the stream header that
 * declares the dialback namespace. Inbound status events and reported features then decide whether
 * STARTTLS runs, whether the connection closes, or whether negotiation is finished. Negotiation
 * completion reaches the streamNegotiated() hook, which subclasses override, and close() and
 * disconnected() detach the listeners and cancel the channel registration.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesEvent;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.jabberstudio.jso.tls.StartTLSFeature;
import org.jabberstudio.jso.tls.StartTLSPacket;
import org.netbeans.lib.collab.util.BufferedByteChannel;
import com.sun.im.service.util.HostPort;
import org.netbeans.lib.collab.util.SRVLookup;
import org.netbeans.lib.collab.util.SelectWorker;

/**
 * An Outbound connection.  This will accept both inbound or outbound streams.
 */
class OutConnection extends StreamEndPoint implements Runnable,StreamStatusListener, PacketListener, StreamFeaturesListener, SecureByteChannelListener {
    private static final String SERVERID = "iim_server.serverid";
    private static final String PASSWORD = "iim_server.password";
    private static JSOImplementation jso = JSOImplementation.getInstance();
    /**
     * Set only after a remote stream without the dialback namespace has been closed.
     */
    boolean _doNotRetry = false;
    /**
     * Volatile because stream callbacks and worker threads both touch it; it keeps
     * notifyNegotiated from scheduling streamNegotiated twice, and open() resets it for each new
     * outbound stream.
     */
    private volatile boolean _negotiated = false;
    private static String _serverid;
    private static String _password;
    private static int _sndbuf = 0;
    private static ServerConfig sc = ServerConfig.getServerConfig();
    static {
	_serverid = sc.getSetting(SERVERID, "");
	_password = sc.getSetting(PASSWORD, "");
	// Zero leaves the platform's send buffer size alone; a non-numeric setting makes parseInt
	// throw while the class initializes.
	_sndbuf = Integer.parseInt(sc.getSetting("iim_server.net.sndbuf",""+_sndbuf));
    }

    SelectWorker channelManager;
    String domain;
    /**
     * Starts from the global setting and is ANDed with the caller's usessl flag in the
     * constructor.
     */
    boolean useStartTLS = SSLContextManager.useStartTLS();
    boolean requireTLS = false;
    SecureByteChannel _sbc;
    /**
     * Stays null when only a domain is given, which makes connect() resolve the address through
     * SRV.
     */
    HostPort hp=null;
    String _streamID=null;
    /**
     * Registration token from the channel manager; disconnected() swaps it to null under the lock,
     * so only one caller ever cancels a given registration.
     */
    Object _selectionKey = null;
    boolean dialbackComplete=false;
    boolean running=true;
    SocketChannel sockCh;


    /**
     * A given domain is returned unchanged even when host is set; with domain null the host name
     * from HostPort becomes the domain, and with both null an IllegalArgumentException is thrown.
     */
    private static String inferDomain(String host, String domain) throws IllegalArgumentException  {
	if(host != null) {
	    HostPort hp = new HostPort(host,5269);
	    if(domain == null) {
		domain = hp.getHostName();
	    }
	} else if(domain == null) {
	    throw new IllegalArgumentException("Missing remote domain or host");
	}
	return domain;
    }


    protected OutConnection(String host, String domain,
			    boolean usessl,
			    boolean requiressl) throws IllegalArgumentException {
	// The domain has to be worked out inside the super argument because the superclass constructor
	// must run first.
	super(new JID(inferDomain(host, domain)));
	channelManager = ThreadPoolManager.getSelectWorker("s2s-out");
	this.domain = getJID().getDomain();
	serverSession=true;
	setWorker(ThreadPoolManager.getWorker("s2s-out"));

	if(host != null) {
	    hp = new HostPort(host,5269);
	}
	// usessl=false with requiressl=true is rejected; every other combination is accepted.
	if(!(usessl) && (requiressl)) {
	    throw new IllegalArgumentException("Cannot require and disable SSL usage at the same time");
	}
	// requireTLS keeps the caller's value even when the global setting turns STARTTLS off, so such
	// a connection is later closed in featuresReported.
	useStartTLS = usessl && useStartTLS;
	requireTLS = requiressl;
    }


    public void run() {
	if(Log.dbgon()) {
	    Log.debug(this.getClass().getName()+"["+getJID()+"] processing. channel="+sockCh);
	}
	process();
	if(Log.dbgon()) {
	    Log.debug(this.getClass().getName()+"["+getJID()+"] processed. channel="+sockCh);
	}
    }

    /**
     * Without a stream, or with the inbound side no longer connected, only disconnected() runs,
     * since there is nothing left to close; lastActivity is updated only after a successful
     * process() call.
     */
    public void process() {
	Stream stream = getStream();
	if(stream == null) {
	    if(Log.dbgon())Log.debug("OutConnection["+getJID()+"] no stream");
	    disconnected();
	    return;
	}
	if(!stream.getInboundStatus().isConnected()) {
	    if(Log.dbgon())Log.debug("OutConnection["+getJID()+"] not connected");
	    disconnected();
	    return;
	}

	try {
	    stream.process();
	    lastActivity = LazyDate.getDate().getTime();
	} catch (StreamException e) {
	    // an error occurred, close stream
	    if(Log.dbgon()) {
		Log.debug("OutConn: stream.process() failed");
	    }
	    Log.printStackTrace(e);
	    close();
	}
    }

    public String getName() {
	return domain;
    }

    /** check if there is any established stream */
    public boolean isConnected() {
	Stream stream = getStream();
	if(stream != null) {
	    Stream.Status instat = stream.getInboundStatus();
	    Stream.Status outstat = stream.getOutboundStatus();
	    // Both directions must have exchanged stream headers; a connected but unopened stream
	    // counts as not connected.
	    return instat.isOpened() && outstat.isOpened();
	}
	return false;
    }

    /** get the stream id for this endpoint */
    public String getStreamID() {
	return _streamID;
    }


    /**
     * Opens the socket to the remote server, registers it with the channel
     * manager and connects a new stream over it.
     */

    ByteChannel connect() throws UnknownHostException, IOException, StreamException, InstantiationException, IllegalAccessException, InvocationTargetException {
	Stream stream = jso.createStream("jabber:server");
	setStream(stream);
	InetSocketAddress isa = null;
	if(hp != null) {
	    isa = new InetSocketAddress(hp.getHostName(),hp.getPort());
	} else {
	    isa = SRVLookup.XMPPServer(domain);
	}
	// This open call connects in blocking mode before returning.
	sockCh = SocketChannel.open(isa);
	BufferedByteChannel chan;
	boolean registered = false;
	// If the TLS wrapper, the mode switch or the buffer size setting throws before registration,
	// the finally block closes the socket.
	try {
	if(useStartTLS) {
	    // get a SSLbyte channel from socketchannel in blocking mode then create a buffered byte channel
	    _sbc = SSLContextManager.getChannel(sockCh);
	    chan = new BufferedByteChannel(_sbc, channelManager);

	} else {
	    // create a buffered byte channel from socket channel in non blocking mode, will register later
	    chan = new BufferedByteChannel(sockCh, channelManager);
	}
	sockCh.configureBlocking(false);
	if(_sndbuf > 0) {
	    sockCh.socket().setSendBufferSize(_sndbuf);
	}
	// register the channel to the channel manager
	_selectionKey = channelManager.register(sockCh,this,chan);
	registered = true;
	} finally {
	    if(!registered) {
		sockCh.close();
	    }
	}
	// Listeners are attached before stream.connect so that events raised during the connect are
	// delivered here.
	stream.addStreamStatusListener(this);
	stream.addPacketListener(this);
	stream.addStreamFeaturesListener(this);
	ChannelStreamSource strmSource = new ChannelStreamSource(chan);
	stream.connect(strmSource);
	setChannel(chan);
	Log.info(this.getClass().getName()+"["+getJID()+"] Connected channel "+sockCh);
	return chan;
    }

    /**
     * Begin an outgoing stream on the connected stream.
     */
    void open() throws IOException, StreamException {

	// connect() must have succeeded first; otherwise the state is cleaned up and an IOException is
	// thrown.
	Stream stream = getStream();
	if (stream == null || !stream.getOutboundStatus().isConnected()) {
	    disconnected();
	    throw new IOException("OutConnection["+getJID()+"] Stream to open is not connected: "+stream);
	}
	// Open outgoing stream
	StreamContext outCtx = stream.getOutboundContext();

	setStreamNamespaces(outCtx);

	// The "version" attribute of "1.0" asks the remote side for stream features, which later drive
	// featuresReported.
	outCtx.setTo(_jid);
	outCtx.setAttributeValue("version", "1.0");
	outCtx.setFrom(NMS.getJID());
	_negotiated = false;
	stream.openOutbound();

	Log.debug("OutConnection["+getJID()+"] opened outbound stream ");
    }

    /**
     * Sets the namespaces in the outgoing stream.
     */

    void setStreamNamespaces(StreamContext outCtx) {
	// Binds the "db" prefix to the dialback namespace; validateNamespaces expects the remote
	// header to declare the same namespace.
	outCtx.addNamespace("db","jabber:server:dialback");
    }


    /**
     * Parses the namespaces in the incoming stream.  Returns true or false
     * upon whether they are correct (e.g.. accepts dialback streams on
     * outgoing connections).
     */

    boolean validateNamespaces(StreamContext sc) {
	return XMPPDialback.dialbackNamespacePresent(sc);
    }


    /**
     * When the inbound stream opens, checks its namespaces and, for streams
     * without version 1.0, treats the stream as negotiated right away.
     */

    public void statusChanged(StreamStatusEvent event) {
	//  ready for streaming only if the negotiation got to an end.
	StreamContext sc = event.getContext();
	// Only the remote server's stream header opening the inbound side matters here.
	if (sc.isInbound()) {
	    if (event.getNextStatus().equals(Stream.OPENED)) {
		if(!validateNamespaces(sc)) {
		    Log.debug("Dialback namespace not present: stopping the connection - won't even retry");
		    try {
			StreamError err = getDataFactory().createStreamError("invalid-namespace");
			getStream().send(err);
		    } catch(Exception e) {
			e.printStackTrace();
		    }
		    close();
		    _doNotRetry = true;
		} else {
		    if(!_negotiated) {
			String xmppVers = sc.getAttributeValue("version");
			// A remote stream without version "1.0" sends no features, so negotiation finishes at
			// once by calling streamNegotiated directly; a "1.0" stream waits for
			// featuresReported.
			if (xmppVers == null || !xmppVers.equals("1.0")) {
			    if(requireTLS) {
				Log.warning("OutConnection["+getJID()+"] TLS required but remote stream cannot negotiate it - closing");
				close();
				return;
			    }
			    _negotiated = true;
			    streamNegotiated();
			}
			// Queues this object on the worker so that run() processes the data following the
			// header.
			getWorker().addRunnable(this);
		    }
		}
	    }
	}
    }

    public void packetTransferred(PacketEvent event) {}

    public void featuresReported(StreamFeaturesEvent evt) {
	PacketEvent.Type pet = evt.getType();
	StreamFeatureset sfs = evt.getFeatureset();
	if (pet.equals(PacketEvent.RECEIVED)) {
	    Log.debug("OutConnection["+getJID()+"] got features: "+sfs);
	    try {
		StartTLSFeature tlssf = (StartTLSFeature) sfs.getFeature("urn:ietf:params:xml:ns:xmpp-tls");
		if (tlssf != null) {
		    // Only the request is sent here; the remote's proceed answer comes back as a packet,
		    // and a subclass passes it on to starttls().
		    if (useStartTLS) {
			Packet p = getDataFactory().createPacketNode(StartTLSPacket.NAME_STARTTLS);
			getStream().send(p);
			Log.debug("OutConnection["+getJID()+"] sending starttls request");
		    } else if(!useStartTLS) {
			// TLS demanded by either side but disabled here closes the stream. Otherwise TLS is
			// skipped and the stream counts as negotiated.
			if(tlssf.isRequired() || requireTLS) {
			    Log.warning("OutConnection["+getJID()+"] TLS required but not enabled here - closing");
			    close();
			} else {
			    // TLS is offered but optional and disabled here, so the stream counts as
			    // negotiated without it.
			    notifyNegotiated();
			}
		    }
		} else if (requireTLS) {
		    Log.warning("OutConnection["+getJID()+"] TLS required but not offered by remote server - closing");
		    close();
		} else {
		    notifyNegotiated();
		}
	    } catch (Exception e) {
		Log.printStackTrace(e);
		Log.warning("OutConnection["+getJID()+"] failed to process features");
	    }
	} else {
	    Log.debug("OutConnection["+getJID()+"] sent features: "+sfs);
	}
    }

    void starttls() {
	if(useStartTLS) {
	    Log.warning("OutConnection["+getJID()+"] starting TLS");
	    // _sbc exists only when useStartTLS was true during connect(), which this branch
	    // guarantees.
	    _sbc.startClient(this);
	} else {
	    Log.warning("OutConnection["+getJID()+"] invoking start-tls on no secure session");
	    close();
	}
    }
    /** if TLS handshake is complete */
    public void securityHandshakeComplete() {
	Log.debug("OutConnection["+getJID()+"] TLS handshake complete");
	// After a successful handshake the stream is treated as negotiated; no new stream header is
	// sent from here.
	notifyNegotiated();
    }
    public void securityHandshakeFailed() {
	Log.info("OutConnection["+getJID()+"] TLS handshake failed");
	close();
    }

    /**
     * Hook for subclasses, called once negotiation is done.
     */
    public void streamNegotiated() {
	// do nothing
    }
    private void notifyNegotiated() {
	// Runs streamNegotiated on the worker thread rather than in the stream callback; after the
	// first call per open(), later calls are only logged.
	if(!_negotiated) {
	    _negotiated = true;
	    // notify we are negotiated
	    getWorker().addRunnable(new Runnable() {
		    public void run() {
			streamNegotiated();
		    }
		});
	} else {
	    Log.debug("OutConnection["+getJID()+"] already negotiated");
	}
    }

    public void close() {
	Stream stream = getStream();
	if (stream != null) {
	    try {
		// Errors from close and disconnect are ignored so that disconnected() still runs.
		stream.close();
	    } catch (Exception se) {}
	    try {
		stream.disconnect();
	    } catch (Exception se) {}
	}
	disconnected();
    }

    public void disconnected() {
	Object k = null;
	// Listener removal and clearing the key happen under the lock, which makes repeated calls
	// harmless; the channel cancel happens outside the lock.
	synchronized(this) {
	    try {
		Stream stream = getStream();
		if(stream != null) {
		    stream.removeStreamStatusListener(this);
		    stream.removePacketListener(this);
		    stream.removeStreamFeaturesListener(this);
		    setStream(null);
		}
	    } catch(Exception e) {}
	    _sbc = null;
	    k = _selectionKey;
	    _selectionKey = null;
	}
	if(k != null) {
	    Log.info(this.getClass().getName()+"["+getJID()+"] closing channel "+sockCh);
	    channelManager.cancel(k);
	}
    }
}
