/*
 * Accepts inbound connections on a bound server socket channel and gives each one to a session
 * that a shared NioSelectWorker reads from. AcceptorThread selects for OP_ACCEPT and accepts every
 * pending channel. It can wrap the channel in a TLS-capable ByteChannel built by reflection,
 * builds a ServerSession or ClientSession on it, registers the raw SocketChannel with the worker,
 * and queues the session's start. ActivityRunnable wakes once a minute and writes two spaces to
 * each idle session, disconnecting it if the write throws. begin() starts the acceptor thread, the
 * worker thread and the monitor; close() shuts the worker, sets the shared stop flag and wakes the
 * accept selector so both loops end.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.SecureByteChannel;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.NioSelectWorker;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.jabberstudio.jso.Stream;

public class NioSelectAcceptor extends ServerSocketListener {

    /**
     * Shared reader for every accepted channel and for callers of registerForRead; the worker
     * calls the registered runnable when its channel has input.
     */
    NioSelectWorker nioChannelReader;

    ServerSocketChannel ssChannel;
    

    /**
     * Opened by AcceptorThread's constructor, so it exists once the enclosing constructor returns;
     * close() calls wakeup on it so a blocked select returns and the loop can see stop.
     */
    Selector acceptSelector;


    String logPrefix;

    /**
     * Set only by close(); the acceptor loop checks it once per select and the activity loop once
     * per one-minute pass.
     */
    boolean stop = false;
    
    AcceptorThread acceptor;
    
    /**
     * Chooses ServerSession over ClientSession for each accepted connection.
     */
    boolean _isS2SPort = true;
    
    /**
     * Cleared on a 1.4 runtime or when SSLContextManager gives no context; while false, accepted
     * channels are used raw and no reflective constructor is looked up.
     */
    boolean usessl = true;
    
    SSLContext _sslContext = null;

    /** True on the SSL port. */
    boolean _sslPort = false;

    /**
     * Binds a fresh channel to hp and serves it with sslPort false, so connections do not start
     * TLS on their first byte.
     */
    public NioSelectAcceptor (HostPort hp, int minThreads, int maxThreads) 
    	throws Exception {
        this(bind(hp), minThreads, maxThreads, false);
    }

    /**
     * Binds with a backlog of 20 pending connections; if the bind fails the opened channel is
     * closed before the IOException is rethrown.
     */
    private static ServerSocketChannel bind(HostPort hp) throws IOException {
        Log.debug("ServerSocketChannel on: " + hp.getHost() + " Port: " + hp.getPort());
        SocketAddress sa = new InetSocketAddress(hp.getHost(), hp.getPort());
        ServerSocketChannel ssChannel = ServerSocketChannel.open();
        try {
            ssChannel.socket().bind(sa, 20);
        } catch (IOException e) {
            ssChannel.close();
            throw e;
        }
        return ssChannel;
    }

    /**
     * On a bound channel. With sslPort, every connection speaks TLS from its first byte.
     */
    public NioSelectAcceptor (ServerSocketChannel channel, int minThreads, int maxThreads, boolean sslPort)
    	throws Exception {
        Log.debug("Creating NioSelectWorker");
        nioChannelReader = new NioSelectWorker(minThreads, maxThreads);
        
        // check if ssl is supported
        if(System.getProperty("java.version").startsWith("1.4"))
        {
        	Log.warning("SSL is not supported in versions prior to 1.5.0");
        	// For example a version string "1.4.2" matches the prefix and turns SSL off, while
        	// "1.5.0" keeps it on.
        	usessl = false;
        }
        
        // initialize SSLContext
        if(usessl)
        	_sslContext = SSLContextManager.getInstance();
        // without a key store there is nothing to secure a connection with
        usessl = _sslContext != null;
        _sslPort = sslPort;
        
        ssChannel = channel;
        logPrefix = "[NioSelectAcceptor][" +
                        ssChannel.socket().getInetAddress().getHostAddress()
                        + ":" + ssChannel.socket().getLocalPort() + "] ";
        // Must come after ssChannel is set: the AcceptorThread constructor opens the selector and
        // registers this channel, but the thread does not run until begin().
        acceptor = new AcceptorThread(ssChannel, this);
    }

    /**
     * Starts the accept loop, then the worker's read loop on its own thread, then hands
     * ActivityRunnable to the inherited startActivityMonitor.
     */
    public void begin() {
        acceptor.start();
        new Thread(nioChannelReader).start();
        startActivityMonitor(new ActivityRunnable());
    }
    
    /**
     * The worker is closed before stop is set; an exception from wakeup is printed and not
     * rethrown.
     */
    public void close() {
        nioChannelReader.close();
        stop = true;
        try {
            acceptSelector.wakeup();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a registration with the shared worker, so its runnable is no longer called for that
     * channel.
     */
    public void closeChannel(Object o) {
        nioChannelReader.cancel(o);
    }
    
    ServerSocketChannel GetServerSocketChannel() {
        return ssChannel;
    }
    
	/**
	 * The returned handle is what sessions keep through setSelectionKey and later pass to cancel.
	 */
	public Object registerForRead(SocketChannel channel, 
								    Runnable runnable) throws IOException {
        return nioChannelReader.register(channel, runnable);
	}
	
    /**
     * Runs the accept loop on its own thread; it reads the enclosing acceptor's stop, usessl,
     * _sslPort, _sslContext and log prefix.
     */
    class AcceptorThread extends Thread {
        ServerSocketChannel ssc;
        NioSelectAcceptor nioSel;
        
    	/**
    	 * Looked up once here so each accept only calls newInstance; stays null when usessl is
    	 * false.
    	 */
    	Constructor sbcConstructor;

        public AcceptorThread(ServerSocketChannel theSSC, NioSelectAcceptor nsw) throws Exception {
            nioSel = nsw;
            acceptSelector = Selector.open();
            ssc = theSSC;
            // A channel must be non-blocking before it can be registered with a selector, or
            // register throws.
            ssc.configureBlocking(false);
            ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);
            
            // The TLS channel class is found by name only when SSL is on; if it cannot be loaded,
            // the exception leaves this constructor and so the NioSelectAcceptor constructor.
            if(usessl) {
	            // create a SecureByteChannelImpl
	            final Class[] paramTypes = {
	    			    ClassLoader.getSystemClassLoader().
	    			    	loadClass("java.nio.channels.ByteChannel"),
	            		ClassLoader.getSystemClassLoader().
	            			loadClass("javax.net.ssl.SSLContext"),
	            		ClassLoader.getSystemClassLoader().
	            			loadClass("com.sun.im.service.util.Worker")
	            		};
	            sbcConstructor = Class.forName("com.meltatra.im.server.tiger.SecureByteChannelImpl").getDeclaredConstructor(paramTypes);
            }
        }
        public void run() {
            Log.info(logPrefix + "Acceptor starting");
            try {
                while (!stop) {
        			Log.debug("NIODEBUG: before acceptor select");
                    // Blocks until a connection is pending or close() calls wakeup; after a wakeup
                    // n can be 0 and acceptPendingConnections then finds no selected keys.
                    int n = acceptSelector.select();
                    Log.debug(logPrefix + "accept selector returned: " + n);
                    acceptPendingConnections();
                }
                // Reached only when stop ends the loop; an exception instead ends the thread
                // through the catch below.
                acceptSelector.close();
            }
            catch (Exception e) {
                Log.printStackTrace(e);
                Log.error(logPrefix + "accept error : " + e.toString());
            }
        }
         void acceptPendingConnections() {
            synchronized(this) {
                Set keys = acceptSelector.selectedKeys();
             Iterator iter = keys.iterator();
             while (iter.hasNext()) {
                SelectionKey key = (SelectionKey) iter.next();
                // The selector never clears its selected-key set itself, so without this remove
                // the same key would come back after the next select.
                iter.remove();
                if (key.isValid() && key.isAcceptable()) {
                    ServerSocketChannel readyChannel = (ServerSocketChannel) key.channel();
                    SocketChannel incomingChannel = null;
                    ClientSession session = null;
                    try {
                        incomingChannel = readyChannel.accept();
                        InetAddress a = incomingChannel.socket().getInetAddress();
                        Log.info(logPrefix + "accepted " + a);
                        incomingChannel.configureBlocking(false);
                        
                        // add the SSL layer if ssl is supported 
                        ByteChannel chan = incomingChannel;
        	            if(usessl) {
        	            	// Argument order must match paramTypes in the constructor: channel,
        	            	// SSL context, then a Worker.
        	            	final Object[] params = {
        	            			incomingChannel, 
        	            			_sslContext,
        	            			NMS.get().getWorker()
        	            			};
        	      
        	            chan = (ByteChannel)sbcConstructor.newInstance(params);
        	            // On the SSL port TLS begins at once, with no arguments given; on other
        	            // ports the wrapper is made but TLS is not started here.
        	            if (_sslPort && !((SecureByteChannel) chan).startTLS(null, null))
        	                throw new IOException("TLS does not start");
        	            }
                        if (_isS2SPort) {
                            session = new ServerSession(nioSel, chan);
                        }
                        else {
                            session = new ClientSession(nioSel, chan);
                        }
                        // The raw SocketChannel is registered rather than the wrapper, because
                        // only a selectable channel can join the selector; the session is the
                        // runnable the worker calls on input.
                        Object sel = nioChannelReader.register(incomingChannel, session);
                        session.setSelectionKey(sel);
                        final ClientSession started = session;
                        // start() runs on the in-worker instead of this thread, so the accept loop
                        // can take the next key right away; if start throws, the session is
                        // disconnected.
                        NMS.get().getInWorker().addRunnable(new Runnable() {
                            public void run() {
                                try {
                                    started.start();
                                } catch (Exception e) {
                                    Log.error(logPrefix + "session start error: " + e.toString());
                                    started.disconnected();
                                }
                            }
                        });
                    }
                    catch(Exception e) {
                        Log.printStackTrace(e);
                        Log.error(logPrefix + "accept error: " + e.toString());
                        // Cleanup depends on how far setup got: a built session is disconnected;
                        // otherwise only the channel is cancelled with the worker.
                        if (session != null) {
                        	session.disconnected();
                        }
                        else if (incomingChannel != null) {
                            nioChannelReader.cancel(incomingChannel);
                        }
                    }
                }
             }
           }
        }
    }
    
    /**
     * Two spaces are whitespace between XML stanzas, so writing them tests the socket without
     * sending a stanza.
     */
    private static byte[] tic = new byte[]{' ',' '};

    class ActivityRunnable implements Runnable {
        /**
         * One buffer reused for every probe; it is rewound before each write so all two bytes are
         * offered again.
         */
        ByteBuffer ticbb = ByteBuffer.wrap(tic);
        public void run() {
            // The sleep comes first, so the first check happens a minute after begin(); an
            // interrupted sleep is ignored and the check runs anyway.
            while (!stop) {
                try {Thread.sleep(60*1000);}
                catch (Exception e) {}
                Date d = LazyDate.getDate();
                long now = d.getTime();
                
                try {
                    Iterator iter;
                    Log.debug(logPrefix + " Starting activity check");
                    for (iter = nioChannelReader.keys().iterator() ; iter.hasNext() ; ) {
                        SelectionKey key = (SelectionKey) iter.next();
                        Object o = nioChannelReader.attachment(key);
                        SelectableChannel ch = nioChannelReader.getChannel(key);
                        // Only session attachments on socket channels are probed; other
                        // registrations on the worker are skipped.
                        if ((o instanceof ClientSession) && (ch instanceof SocketChannel)) {
                            ClientSession s = (ClientSession) o;
                            // Times are compared as milliseconds since the epoch; for example,
                            // with a 300000 ms timeout, a session last active 310000 ms ago is
                            // probed and one active 200000 ms ago is not.
                            if ((now - s.getLastActivity()) > _inactivityTimeout) {
                                try {
                                    Log.debug(logPrefix + "Testing inactive connection from " + s.getJID());
                                    // while sending the packet, writer should be locked.
                                    // Otherwise, other thread might be writing corrupting the stream
                                    Stream stream = s.getStream();
                                    // The probe is written while holding the stream's lock, so it
                                    // cannot fall inside a stanza that another thread is writing.
                                    synchronized(stream) {
                                        ticbb.rewind();
                                        s.getChannel().write(ticbb);
                                    }
                                }
                                catch (java.io.IOException ioe) {
                                    // A write that throws means the peer is gone, so the session
                                    // is disconnected; a write that succeeds leaves the session
                                    // open.
                                    Log.info(logPrefix + "Closing inactive connection from " + s.getJID());
                                    s.disconnected();
                                }
                            }
                        }
                    }
                    Log.debug(logPrefix + " Completed activity check");
                }
                catch (Exception e) {
                    // Any other exception ends only the current pass; the loop sleeps and checks
                    // again until stop is set.
                    Log.debug(logPrefix + " Activity check was interrupted: " + e);
                }
            }
        }
    }
}
