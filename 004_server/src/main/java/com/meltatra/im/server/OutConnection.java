/*
 * Opens an outgoing jabber:server stream and feeds socket input to it. connect() creates the
 * stream, opens a plain SocketChannel or an SSLSocket, registers the channel with the shared
 * static worker with this object as the callback, and attaches the channel as the stream's source.
 * open() then sends the stream header, stores the peer's stream ID and requires the dialback
 * namespace. When input arrives, run() calls process(), which cancels the registration once the
 * stream is gone or disconnected and otherwise lets the stream parse input; close() closes and
 * disconnects the stream and cancels the registration.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.NioSelectWorker;
import com.sun.im.service.util.Worker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.ssl.SSLSocket;

/**
 * An outgoing server-to-server stream to host:port (port 5269 when none is given). All
 * instances share one static NioSelectWorker, which calls back into run() when the socket has
 * input.
 */
class OutConnection extends StreamEndPoint implements Runnable, StreamStatusListener, PacketListener {
    
    /**
     * Setting key for the server id loaded into _serverid at class load.
     */
    private static final String SERVERID = "iim_server.serverid";
    /**
     * Setting key for the password loaded into _password at class load.
     */
    private static final String PASSWORD = "iim_server.password";
    
    private static JSOImplementation jso = JSOImplementation.getInstance();
	
    /**
     * Created with 1 to 10 threads and started at class load; if creation throws, the error is
     * printed and the field stays null.
     */
    private static NioSelectWorker channelManager;
	
    /**
     * Set by open() when the peer's header lacks the dialback namespace, marking this connection
     * as not to be retried.
     */
    boolean _doNotRetry = false;
	
    private static String _serverid;
	
    private static String _password;
	
    private static ServerConfig sc = ServerConfig.getServerConfig();
	
    String domain;
	
    boolean usessl;
	
    HostPort hp;
    
    XMPPDialback dialback = new XMPPDialback();
    
    String _streamID = null;
    
    Worker worker = NMS.get().getWorker();
    
    /**
     * Handle returned by channelManager.register; null until connect() registers, and passed to
     * cancel by process() and close().
     */
    Object _selectionKey = null;
	
    /**
     * Static map from dialback key to connection, read by getConnectionForDialbackKey.
     */
    private static Hashtable connsByDialbackKey;
	
    private static Hashtable dialbackStreamTable;

    boolean dialbackComplete = false;
    
    boolean running = true;
	
    Stream _stream;

    /**
     * When the last connection attempt started.
     */
    long createTime;
	
    static {
        // Absent settings become empty strings.
        _serverid = sc.getSetting(SERVERID, "");
        _password = sc.getSetting(PASSWORD, "");
        try {
            // Initialises the crypto library with "." as its configuration directory;
            // AlreadyInitializedException is ignored, so a second initialisation in the process is
            // harmless.
            CryptoManager.InitializationValues vals = new CryptoManager.InitializationValues(".");
            CryptoManager.initialize(vals);
        }
        catch (AlreadyInitializedException aie) {
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
        try {
            channelManager = new NioSelectWorker(1, 10);
            new Thread(channelManager).start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        connsByDialbackKey = new Hashtable();
        dialbackStreamTable = new Hashtable();
    }
	
    protected OutConnection(String host, String domain, boolean usessl) {
        // host may give a port; 5269, the standard XMPP server-to-server port, is the default.
        hp = new HostPort(host, 5269);
        // The peer's JID is the domain when one is given, else the host name taken from host.
        setJID(new JID((domain != null) ? domain : hp.getHostName()));
        this.usessl = usessl;
        this.domain = domain;
    }
	
    public void run() {
        Log.debug("OutConnection[" + getJID() + "] processing.");
        process();
        Log.debug("OutConnection[" + getJID() + "] processed.");
    }
	
    /**
     * Synchronized with close(), so input parsing and closing never run together on the same
     * connection.
     */
    public synchronized void process() {
        Stream stream = (Stream) getStream();
		
        if (stream == null) {
            Log.debug("OutConnection[" + getJID() + "] no stream");
            // The connection was closed
            if (_selectionKey != null) {
                channelManager.cancel(_selectionKey);
            }
            return;
        }
		
        if (!stream.getInboundStatus().isConnected()) {
            // The connection was closed
            Log.debug("OutConnection[" + getJID() +
                      "] not connected");
            if (_selectionKey != null) {
                channelManager.cancel(_selectionKey);
            }
            return;
        }
		
        // Input that arrives before the inbound side is opened is left unread and the registration
        // is kept.
        if (!stream.getInboundStatus().isOpened()) {
            Log.debug("OutConnection[" + getJID() + "] not opened");
            return;
        }
		
		
        try {
            Log.debug("OutConnection[" + getJID() + "] processing input");
            // A StreamException from parsing closes the whole connection.
            stream.process();
            Log.debug("OutConnection[" + getJID() + "] processed input");
        }
        catch (StreamException e) {
            Log.debug("OutConn: stream.process() failed");
            Log.printStackTrace(e);
            close();
        }
    }
	
    public static OutConnection getConnectionForDialbackKey(String key) {
        return (OutConnection) connsByDialbackKey.get(key);
    }
	
    public String getName() {
        return domain;
    }

    Worker getWorker() {
        return worker;
    }
	
    public XMPPDialback getDialback() {
        return dialback;
    }
	
    /**
     * True only when both directions are opened; a connection with no stream counts as not
     * connected.
     */
    public boolean isConnected() {
        Stream stream = getStream();
        boolean connected;
        if (stream != null) {
            Stream.Status instat = stream.getInboundStatus();
            Stream.Status outstat = stream.getOutboundStatus();
            connected = ((instat.isOpened()) && (outstat.isOpened()));
        }
        else {
            connected = false;
        }
        return connected;
    }
	
    public String getStreamID() {
        return _streamID;
    }
	
    SocketChannel connect()
    throws UnknownHostException, IOException, StreamException {
        // Stamped first, so it records the attempt's start even if the connect below fails.
        createTime = LazyDate.getTime();
        Stream stream = jso.createStream("jabber:server");
        setStream(stream);
        SocketChannel sockCh;
		
        if (!usessl) { //java.nio.channels.SocketChannel doesn't support encryption
            InetSocketAddress isa = new InetSocketAddress(hp.getHost(), hp.getPort());
            sockCh = SocketChannel.open(isa);
        }
        else {
            // Encrypted path uses an SSLSocket with the shared approval callback; if that socket
            // has no channel it is closed and an IOException is thrown.
            Socket s = new SSLSocket(hp.getHostName(), hp.getPort(),
                                     null, 0,
                                     ApprovalCallback.getInstance(),
                                     null);
			
            sockCh = s.getChannel();
            if (sockCh == null) {
                s.close();
                throw new IOException("SSL socket has no channel");
            }
        }
		
		
		
		
        // Non-blocking mode is required before the channel can be registered with the selector.
        sockCh.configureBlocking(false);
		
        // From here on the worker calls run() on this object whenever the socket has input.
        _selectionKey = channelManager.register(sockCh, this);
        Log.debug("Registered with selector.");
		
        stream.addStreamStatusListener(this);
        stream.addPacketListener(this);
		
        // The stream reads and writes through the same channel the worker watches.
        ChannelStreamSource strmSource = new ChannelStreamSource(sockCh);
        stream.connect(strmSource);
		
        return sockCh;
    }
	
    /**
     * Requires a successful connect(); declares the db prefix for dialback, addresses the header
     * to the peer JID and opens the stream.
     */
    void open()
    throws StreamException {
        Stream stream = (Stream) getStream();
        StreamContext outCtx = stream.getOutboundContext();
        outCtx.addNamespace("db", "jabber:server:dialback");
        outCtx.setTo(_jid);
        stream.open();
        StreamContext inCtx = stream.getInboundContext();
        // The peer's stream ID is read from the inbound context after open, for use in dialback.
        _streamID = stream.getInboundContext().getID();
        // Without the dialback namespace an invalid-namespace stream error is sent, the connection
        // closed and marked not to retry, and streamNegotiated is not called.
        if (!XMPPDialback.dialbackNamespacePresent(inCtx)) {
            // fatal error - will send stream error and close connection.
            Log.debug("Dialback namespace not present: stopping the connection - won't even retry");
            try {
                StreamError err =
                getDataFactory().createStreamError
                ("invalid-namespace");
                stream.send(err);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            close();
            _doNotRetry = true;
            return;
        }
        streamNegotiated();
    }

    /**
     * Called once the peer's stream header has declared dialback. Here it does nothing.
     */
    public void streamNegotiated() {
    }

    /**
     * The peer accepted STARTTLS; server links run without TLS here (the NSS library is not
     * part of this build), so the stream is closed.
     */
    void starttls() {
        Log.warning("OutConnection[" + getJID() + "] TLS is not available on server links - closing");
        close();
    }
	
    public void statusChanged(StreamStatusEvent event) {}
	
	
    public void packetTransferred(PacketEvent event) {
    }
	
    /**
     * Each step swallows its own exception, so a failing close still lets disconnect run, and the
     * registration is cancelled even when there is no stream.
     */
    public synchronized void close() {
        Log.debug("Calling close in outConnection");
        Stream stream = getStream();
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception se) {}
            try {
                stream.disconnect();
            }
            catch (Exception se) {}
        }
        if (_selectionKey != null) {
            channelManager.cancel(_selectionKey);
        }
    }
}
