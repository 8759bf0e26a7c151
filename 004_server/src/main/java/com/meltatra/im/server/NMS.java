package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.sun.im.provider.AccessControlList;
import com.sun.im.service.jso.dialback.DialbackPacketFactory;
import com.sun.im.service.jso.x.pubsub.PubSubExtensionFactory;
import com.sun.im.service.util.HTMLConverter;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.Http;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.util.Worker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import net.outer_planes.jso.tls.StartTLSElementFactory;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.StreamDataFactory;

/**
 * Encapsulates message server specific functions.
 */
public class NMS implements Runnable {
    public static String VERSION = "7.0";

    public static final int DEFAULT_NORMAL_PORT = 5222;
    public static final int DEFAULT_SSL_PORT = 5222;
    
    private static final int DEFAULT_MULTIPLEX_PORT = 45222;
    private static final int DEFAULT_HTTP_PORT = 5280;

    /**
     * Configuration Properties
     */
    public static final String IIMSERVER = "iim_server";
    public static final String INSTANCEDIR = "iim.instancedir";
    public static final String INSTANCEVARDIR = "iim.instancevardir";
    public static final String NAME = "iim_server.domainname"; // server name
    public static final String USENORMALPORT = "iim_server.useport"; // selector
    public static final String USEMUXPORT = "iim_server.usemuxport"; // selector
    public static final String USESSLPORT = "iim_server.usesslport"; // selector
    public static final String PORT = "iim_server.port"; // clear text port
    public static final String SSLPORT = "iim_server.sslport"; // listen port
    public static final String MULTIPLEXPORT = "iim_mux.serverport";
    public static final String HTTPPORT = "iim_server.httpport";
    public static final String RESYNC = "iim.policy.resynctime";
    public static final String ACLSTORE = "iim.policy.store";
    public static final String PROPSTORE = "iim.userprops.store";
    public static final String STATUSUPDATE = "iim_server.stats_frequency";
    public static final String DBDIR = "iim_server.db_path";
    public static final String NODISPLAY = "iim_server.nodisplay";

	private static HTMLConverter htmlConverter = null;
	
    /**
     * Locally Cached Values of Configuration Properties
     */
    private String _updateURL;
    private boolean _useNormalPort;
    private boolean _useSSLPort;
    private boolean _useMuxPort;
    private static HostPort _sslPort; // Listen port for SSL connections
    private static HostPort _normalPort; // Listen port for normal (clear text)
    private static HostPort _multiplexPort; // Listen port for multiplex sessions
    private static HostPort _httpPort; // device http & softupdates
    private static String _name; // server name

    private static JID _jid;

    private static String _dbDir;
    private static String _instanceDir;
    private static String _instanceVarDir;
    private static String _resync;

    // 0 => ACL stored locally in JES file system. 1 => ACL stored in LDAP.
    private static int _aclStore = 0;
    
    // 0 => user properties stored locally in JES file system (property
    // files). 1 => user properties stored in LDAP
    private static int _propStore = 0;

    private static String _statusUpdate;
    private Date lastUpdate;

    // says that NMS is running.
    private volatile boolean running = false;

    // says that NMS is starting up;
    private volatile boolean startingup = false;

    // Socket listeners
    private NormalPortListener clearListener;
    private NormalPortListener sslListener;
    private MultiplexSocketListener clearMultiplexListener;
    private DatagramSocket udp;

    // Thread pool management for each direction
    private Worker inWorker;
    private Worker outWorker;

    // Implementation of stream chat provider
    static JSOImplementation jso = JSOImplementation.getInstance();

    /**
     * This is the one instance of NMS in this VM
     */
    private static NMS nms;

    /**
     * Create the only instance of NMS.
     */
    public static NMS create() {
        // Each call replaces the single instance that get() hands out. get() returns null until
        // create() has run.
        nms = new NMS();
        return nms;
    }

    /**
     * Get the only instance of NMS.
     */
    public static NMS get() {
        return nms;
    }

    /**
     * Returns worker (shared with requests and threads) 
     */
    public Worker getWorker() {
        // Same pool as getInWorker(). Callers that don't pick a direction share the inbound pool.
        return inWorker;
    }

    /**
     * Returns inWorker (shared with requests and threads) 
     */
    public Worker getInWorker() {
        return inWorker;
    }

    /**
     * Returns outWorker (shared with requests and threads) 
     */
    public Worker getOutWorker() {
        return outWorker;
    }

    /**
     * 0 => ACL stored locally in JES file system. 1 => ACL stored in LDAP.
     */
    protected static int getAclStore() {
        return _aclStore;
    }

    /**
     * 0 => user properties stored locally in JES file system. 1 => user properties stored in LDAP.
     */
    protected static int getPropStore() {
        return _propStore;
    }

    /**
     * Gets the name of the server instance.
     * @return Name of the server host
     */
    public static String getName() {
        return _name;
    }

    /**
     * Return server JID
     */
    public static JID getJID() {
        return _jid;
    }

    /**
     * Gets the name of the Config directory.
     * @return Directory name
     */
    public static String getConfigDir() {
        // Built from iim.instancedir. With the default "." this is "./config" on a '/' separator
        // platform.
        return _instanceDir + File.separator + "config";
    }

    /**
     * Gets the name of the Log directory.
     * @return Directory name
     */
    public static String getLogDir() {
        return _instanceVarDir + File.separator + "log";
    }

    /**
     * Returns the value of iim.instancevardir
     */
    public static String getInstanceVarDir() {
        return _instanceVarDir;
    }

    /**
     * Returns the value of iim_server.db_path
     */
    public static String getDBDir() {
        return _dbDir;
    }

    /**
     * Returns whether message server is running or not
     */
    public boolean isRunning() {
        return running;
    }

/*****
 * Send email alert
 */
	
	public void sendEmail(String subj, String body, BaseUser originator, 
		String to, boolean convertHtmlToText, Locale locale) {

		// Conversion happens only while a converter exists, which is when iim_server.nodisplay was
		// false at the last loadConfig. Otherwise the body is sent unchanged.
		if(convertHtmlToText && htmlConverter!=null) 
			body = htmlConverter.convertToText(body);

		if (originator == null) {
			Log.error("originator was not specified");
			return;
		}

		// An originator without a non-empty "mail" property means nothing is sent. The error is
		// only logged and the caller is not told.
		String mailFrom = originator.getProperty("mail");
		if (mailFrom == null || mailFrom.equals("")) {
			Log.error("User " + originator.getName() + " does not have valid email address");
			return;
		}

		String personal = null;

		if (originator != null)
			personal = originator.getDisplayName();

		// locale must be non-null because its toString() is passed on.
		Email.send(mailFrom, personal, to, subj, body, !convertHtmlToText, false, null, locale.toString());

	}
	public void initMonitor()
	{
		// Check that monitor interface enabled
		if (!StringUtility.getBoolean(
        ServerConfig.getServerConfig().getSetting(
        "iim_server.monitor.enable"), true))
		{
        	Log.info("Monitoring is disabled");
        	return;
		}
		try
		{
			// Probing for the framework class first lets a missing framework end in the catch
			// below. Monitoring then stays off instead of failing start-up.
			ClassLoader.getSystemClassLoader().loadClass("com.sun.mfwk.util.instrum.MfStatus");
			Class[] paramTypes = { (ClassLoader.getSystemClassLoader()).loadClass("java.lang.String") };
			Object[] params = { _instanceVarDir };
			// Use this to get the Constructor of the specified Class object for the given parameter types
			Constructor constructorMonitorImpl = Class.forName("com.meltatra.im.server.MonitorImpl").getDeclaredConstructor( paramTypes );
			_monitorInterface = (MonitorInterface)constructorMonitorImpl.newInstance( params );
        	Log.info("Monitoring framework initialized");
        	return;
		}
		catch (Exception ex)
		{
        	// Any failure, including one inside the MonitorImpl constructor, leaves
        	// _monitorInterface null.
        	Log.info("Monitoring framework not found - Monitoring is disabled");
			return;
		}
	}
	MonitorInterface _monitorInterface = null;
	
	/**
     * Method used to return a reference to a MonitorInterface
     * implementation. Methods may be called without caring
     * if monitoring is available or not.
     */
	 MonitorInterface getMonitorInterface()
	 {
		// Null when monitoring is disabled or unavailable. The callers in this class test for null
		// before each call.
		return (_monitorInterface);
	 }
	
	

    /* internal side packet dispatcher */
    ClientPacketDispatcher _clientPacketDispatcher;

    /* external side packet dispatcher */
    S2SPacketDispatcher _s2sPacketDispatcher;

    /* component side packet dispatcher */
    ComponentPacketDispatcher _componentPacketDispatcher;


    // prevent instantiation, use create()
    private NMS() {
        // Setup defaults for configuration items
        _name = null;
        // The null name set above matters: it makes loadConfig take its first-time branch and set
        // the server JID.
        _resync = "720"; // resync twice per day
        _statusUpdate = "1";

        Log.notice("Starting XMPP Server:  Version " + VERSION);
        // File overrides defaults
        loadConfig();
        
        //Start monitor interface if enabled
        initMonitor();

        /**
         * adds all the counters needed for NMS
         */
        Counters.add(Counters.CNT_SESSIONS);
        Counters.add(Counters.CNT_MESSAGES);
        Counters.add(Counters.CNT_PRESENCE);
        Counters.add(Counters.CNT_CHAT_ROOMS);
        Counters.add(Counters.CNT_CHAT_SUBSCRIPTIONS);
    }

    /*****
     * Get Distinguished name of the user.
     * @param id - User to request DN of
     * @return DN of user
     */
    public static String getDistinguishedName(String id) throws Exception {
        // Any resource part is removed first. A user with no known DN, or no user at all, yields
        // the bare uid instead.
        String uid = StringUtility.removeResource(id);
        LocalUser u = RealmManager.getUser(uid);
        if (u != null) {
            String dn = u.getDistinguishedName();
            if (dn != null)
                return dn;
        }
        return uid;
    }

    public static AccessControlList getAccessControlList(String uid) {
        ClientPacketDispatcher rq = NMS.get().getClientPacketDispatcher();
        uid = StringUtility.removeResource(uid);

        // Only group chats carry an ACL here. Any other id, or a lookup that throws, logs and
        // returns null.
        try {
            GroupChat gc = rq.groupChatHandler.getGroupChat(uid);
            if (gc != null) {
                return gc.getAccessControlList();
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        Log.warning("[NMS.getACL] end point not found: " + uid);
        return null;
    }

    /*****
     * Load a new config file
     */
	
    public void loadConfig() {
        // Runs from the constructor and again on reset. Each call builds new worker pools and
        // re-reads every setting below.
        ServerConfig sc = ServerConfig.getServerConfig();

        // Configuration restoration at start-up and on reset
        int maxthreads = Integer.parseInt(sc.getSetting("iim_server.maxthreads", "50"));
        // parseInt throws NumberFormatException on a non-numeric iim_server.maxthreads, which
        // aborts the whole load.
        inWorker = new Worker(4, maxthreads);
        outWorker = new Worker(4, maxthreads);

        _instanceDir = sc.getSetting(INSTANCEDIR, ".");
        _instanceVarDir = sc.getSetting(INSTANCEVARDIR, ".");
        _dbDir = sc.getSetting(DBDIR, _instanceVarDir + "/db");

        _resync = sc.getSetting(RESYNC, "720");
        _statusUpdate = sc.getSetting(STATUSUPDATE, "1");

        // 0 => user properties stored locally in file system, 1 => stored in LDAP
        // Defaults to file
        String ps = sc.getSetting(PROPSTORE, "file");
        if (ps.equalsIgnoreCase("ldap")) {
            _propStore = 1;
        }

		String t = null;

		_useNormalPort = StringUtility.getBoolean(sc.getSetting(USENORMALPORT, "true"), true);
		t = sc.getSetting(PORT, Integer.toString(DEFAULT_NORMAL_PORT));
		_normalPort = new HostPort(t, DEFAULT_NORMAL_PORT);
		_useSSLPort = StringUtility.getBoolean(sc.getSetting(USESSLPORT, "false"), false);
		// beside a normal port on the same number, the SSL port defaults to the next one
		int sslDefault = (_useNormalPort && _normalPort.getPort() == DEFAULT_SSL_PORT) ? DEFAULT_SSL_PORT + 1 : DEFAULT_SSL_PORT;
		t = sc.getSetting(SSLPORT, Integer.toString(sslDefault));
		_sslPort = new HostPort(t, sslDefault);

		_useMuxPort = StringUtility.getBoolean(sc.getSetting(USEMUXPORT, "true"), true);
		t = sc.getSetting(MULTIPLEXPORT, Integer.toString(DEFAULT_MULTIPLEX_PORT));
		_multiplexPort = new HostPort(t, DEFAULT_MULTIPLEX_PORT);

		t = sc.getSetting(HTTPPORT, null);
		// The HTTP server is optional: with no iim_server.httpport setting, _httpPort stays null
		// and run() skips it.
		if (t != null) _httpPort = new HostPort(t, DEFAULT_HTTP_PORT);

        String tName = sc.getSetting(NAME, "");
        // only set the jid name the first time through.
        if (_name == null) {
        	_name = tName.toLowerCase();
        	// An empty configured name falls back to the local host name, and to "localhost" if
        	// that lookup throws.
        	if (_name.equals("")) {
        		try {
        			InetAddress ia = InetAddress.getLocalHost();
        			_name = ia.getHostName();
        		} catch (Exception e) {
        			_name = "localhost";
        		}
        	}
        	_jid = new JID(_name);
		} else {
			// warn if name was changed (needs restart for it to take affect)
			if (! tName.equalsIgnoreCase(_name)) {
				Log.warning("Cannot change server name!");
			}
		}

        RealmManager.init();
        SSO.init();
        // close all the remote sessions, and clear the Hashtable
        for (Iterator i = _remoteSessions.values().iterator(); i
                .hasNext();) {
            ((RemoteSession) i.next()).close();
        }
        // A reload drops every remote session. Each one is closed before the table is emptied.
        _remoteSessions.clear();

        boolean nodisplay = false;
        try {
            nodisplay = StringUtility.getBoolean(sc.getSetting(NODISPLAY), false);
        } catch(Exception e){
            
        }
        if(!nodisplay) {
        	htmlConverter = new HTMLConverter();
        } else {
        	Log.warning("iim_server.nodisplay is true.  The use of HTML to text conversion will be disabled.");
        }
    }
    
    /**
     * Throws instead of returning the input when conversion is disabled, so callers must handle
     * the failure.
     */
    public static String convertHTMLtoText(String html) throws Exception {
    	if(htmlConverter!=null)
    		return htmlConverter.convertToText(html);
    	else
    		throw new Exception("iim_server.nodisplay is true. This disables HTML conversion");
    }

    class PingRunnable implements Runnable {
        Date lastRealmResync, lastStatusUpdate;

        public void run() {
            // The loop checks the flag only once a minute, so it can outlive stop() by up to 60
            // seconds.
            while (running) {
                try {
                    Thread.sleep(60000);
                } catch (Exception e) {
                }
                Date d = LazyDate.getDate();
                long now = d.getTime();
                try {
                    // The first pass only records a baseline and never resyncs. The first resync
                    // therefore comes a full interval after start.
                    if (lastRealmResync == null) {
                        lastRealmResync = LazyDate.getDate();
                        continue;
                    }
                    long last = lastRealmResync.getTime();
                    int minutes;
                    try {
                        minutes = Integer.parseInt(_resync);
                    } catch (Exception e) {
                        // A non-numeric iim.policy.resynctime falls back to 720 minutes, the same
                        // as the default.
                        minutes = 12 * 60;
                    }
                    // With 720 minutes the threshold is 720 * 60 * 1000 = 43,200,000 ms, i.e. one
                    // resync every 12 hours.
                    if (now - last > minutes * 60 * 1000) {
                        Log.info("Resyncing the realm");
                        RealmManager.resync();
                        lastRealmResync = LazyDate.getDate();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /***************************************************** Thread runnable *************************************
    /*****
     * The thread runnable. Fires up the subordinate threads and exit.
     */
    public void run() {
        // startingup is set before anything else so that stop() waits until start-up has finished
        // or failed.
        running = true;
        startingup = true;
        boolean error = false;
        try {
            Log.notice("XMPP Server, version " + VERSION + " Starting");
            // create the client packet dispatcher right away
            NMS.get().getClientPacketDispatcher();

            if(_monitorInterface != null)
            {
        		_monitorInterface.starting();
            }
            
            // Running with no listener enabled is refused. The return still goes through finally,
            // which calls stop().
            if (!_useNormalPort && !_useSSLPort && !_useMuxPort) {
				Log.fatal("Normal, SSL or Mux server must be selected");
				error = true;
				return;
			}
            
			if (_httpPort != null) {
				try {
					Http.startServ(_instanceDir + "/html", _httpPort);
				} catch (IOException ex) {
					Log.info("Cannot start the HTTP server");
					// Clearing the port means stop() will not try to stop an HTTP server that
					// never started.
					_httpPort = null;
				}
			}
            
            // answer UDP server discovery requests
			if (udp != null) {
				Thread bthread = new Thread(new Runnable() {
					public void run() {
						byte[] a = new byte[255];

						while (running) {
							try {
								DatagramPacket in = new DatagramPacket(a, a.length);
								udp.receive(in);
								String req = new String(in.getData(), 0, in.getLength());

								if (req.equals("WhereIsNetLertMessageServer")) {
									String ans = "HereIsNetLertMessageServer";
									byte[] b = ans.getBytes();
									DatagramPacket out = new DatagramPacket(b, b.length, in.getAddress(), in.getPort());
									udp.send(out);
								}
							} catch (Exception ex) {
								if (running)
									Log.error("UDP error: " + ex.toString());
							}
						}
					}
				});
				bthread.start();
			}


			// start the pinger thread, for realm resync
			Thread pingThread = new Thread(new PingRunnable());
			pingThread.start();

			try {
				// Listeners open in the order normal, mux, SSL. If one fails, the error path's
				// stop() closes those already opened.
				if (_useNormalPort) {
					clearListener = new NormalPortListener(_normalPort, this);
					clearListener.start();
				}
				if (_useMuxPort) {
					// The multiplex socket is bound to the configured host with a backlog of 10.
					ServerSocket ss = ServerSocketChannel.open().socket();
					try {
						ss.bind(new InetSocketAddress(_multiplexPort.getHost(), _multiplexPort.getPort()), 10);
					} catch (Exception e) {
						ss.close();
						throw e;
					}
					clearMultiplexListener = new MultiplexSocketListener(ss, this);
					clearMultiplexListener.start();
				}
				if (_useSSLPort) {
					ServerSocket ss = SSLContextManager.getSSLServerSocket(_sslPort.getPort(), _sslPort.getHost());
					sslListener = new NormalPortListener(ss, this);
					sslListener.start();
				}
			} catch (Exception ex) {
				Log.printStackTrace(ex);
				Log.error("[main] failed to open server socket - " + ex.getMessage());
				error = true;
				return;
			}



            // the calendar agent, when jms.providers names JMS providers
            JMSManager.start();

            Log.notice("Server start completed");		
            if(_monitorInterface != null)
            {
        		_monitorInterface.running();
            }
        } catch (Exception ex) {
            Log.printStackTrace(ex);
        } finally {
            // Must be cleared before stop() is called below, or stop() would wait forever for
            // start-up to end.
            startingup = false;
            if (error) stop();
        }
    }

    private static Hashtable _remoteSessions;

    /*****
     * Stops the thread runnable and everything else.
     */
    public void stop() {
        // wait for the server to really start up before shutting it down
        while (startingup) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
        }
        // Repeated or early calls are no-ops once running is false.
        if (!running) {
        	return;
        }

        // cleanup s2s sessions
        S2SSession.cleanup();
        
        if(_monitorInterface != null)
        {
        	_monitorInterface.stopping();
        }
        Log.notice("Server stopping");

        // Cleared before the sockets close, so loops that poll running exit and do not log the
        // resulting socket errors.
        running = false;

        JMSManager.stop();

        inWorker.stop();
        outWorker.stop();

        // cancel the listener
        try {
            if (clearListener != null) clearListener.close();
            if (clearMultiplexListener != null) clearMultiplexListener.close();
            if (sslListener != null) sslListener.close();
            if (udp != null) udp.close();
            clearListener = null;
            udp = null;
            sslListener = null;
            clearMultiplexListener = null;
        } catch (Exception ex) {
        	System.out.println("exception closing socket");
        	Log.printStackTrace(ex);
        }

        if (_httpPort != null) Http.stopServ(_httpPort);

        Storage.removeAll();

        // Cause realm and property caches to be dropped.

        RealmManager.reset();

        // Cause settings to be dropped

        Settings.reset();
        
        if(_monitorInterface != null)
        {
        	_monitorInterface.stopped();
        }
    }

    private static void usage() {
        System.out.println("com.meltatra.im.server.NMS [-c configfile][-noui][-l lang country]");
        System.exit(1);
    }

    static StreamDataFactory getDataFactory() {
        return jso.getDataFactory();
    }

    /**
     * A cluster peer has passed dialback: the multiplexors' sessions are mirrored to it.
     */
    void newPeer(PeerServer ps) {
        Log.info("[NMS] new peer: " + ps.getPeerID());
        if (clearMultiplexListener != null) clearMultiplexListener.addNewPeer(ps);
    }

    public synchronized ClientPacketDispatcher getClientPacketDispatcher() {
        // Created lazily under the instance lock, so concurrent callers share one dispatcher.
        if (_clientPacketDispatcher == null) {
            _clientPacketDispatcher = new ClientPacketDispatcher();
        }
        return _clientPacketDispatcher;
    }

    public synchronized ClientPacketDispatcher getS2SPacketDispatcher() {
        if (_s2sPacketDispatcher == null) {
            // The S2S dispatcher is handed out through the ClientPacketDispatcher type.
            _s2sPacketDispatcher = new S2SPacketDispatcher();
        }
        return _s2sPacketDispatcher;
    }

    public synchronized ClientPacketDispatcher getComponentPacketDispatcher() {
        if (_componentPacketDispatcher == null) {
            _componentPacketDispatcher = new ComponentPacketDispatcher();
        }
        return _componentPacketDispatcher;
    }


    static {
        jso.getDataFactory().registerElementFactory(new PubSubExtensionFactory());
        jso.getDataFactory().registerElementFactory(new DialbackPacketFactory());
        jso.getDataFactory().registerElementFactory(new StartTLSElementFactory());

        // Initialized at class load, before any constructor runs, because loadConfig iterates this
        // table.
        _remoteSessions = new Hashtable();
    }

    private static String getDomainFromJID(JID jid) {
        // Keys are lowercased so lookups ignore case. A JID with a node maps to its domain, and
        // one without maps to its whole bare form.
        if (jid == null) return null;
        if (jid.hasNode())
            return jid.getDomain().toLowerCase();
        else
            return jid.toBareJID().toString().toLowerCase();
    }

    public static void addRemoteSession(JID jid, RemoteSession s) {
        String domain = getDomainFromJID(jid);
        Log.debug("Adding remote session from domain: "+domain);
        // jid must not be null, because Hashtable rejects a null key.
        _remoteSessions.put(domain, s);
    }

    public static RemoteSession getRemoteSession(JID jid) {
        String domain = getDomainFromJID(jid);
        Log.debug("Getting remote session for domain: "+domain);
        return (jid != null) ? getRemoteSession(domain) : null;
    }

    public static RemoteSession removeRemoteSession(JID jid) {
        String domain = getDomainFromJID(jid);
        Log.debug("Removing remote session for domain: "+domain);
        return (jid != null) ? (RemoteSession) _remoteSessions.remove(domain) : null;
    }

    public static void addRemoteSession(String domain, RemoteSession s) {
        Log.debug("Adding remote session for (s)domain: "+domain);
        _remoteSessions.put(domain.toLowerCase(), s);
    }

    public static RemoteSession getRemoteSession(String domain) {
        Log.debug("Getting remote session for (s)domain: "+domain);
        RemoteSession rs = (RemoteSession) _remoteSessions
                .get(domain.toLowerCase());
        if (rs == null) {
            // check domain of domain
            int dot = domain.indexOf('.');
            // If the exact domain has no session, one parent level is tried:
            // "conference.example.com" falls back to "example.com". Only the first label is
            // stripped. A leading dot (dot == 0) skips the fallback.
            if (dot > 0) {
                rs = (RemoteSession) _remoteSessions.get(domain.substring(dot + 1).toLowerCase());
            }
        }
        return rs;
    }

    public static RemoteSession removeRemoteSession(String domain) {
        Log.debug("Removing remote session for (s)domain: "+domain);
        return (RemoteSession) _remoteSessions.remove(domain.toLowerCase());
    }

    public static void main(String[] args) {
        boolean auto = false;
        Locale newLocale;
        // ServerConfig.init must happen in this loop before create(), because the constructor
        // reads the configuration.
        Locale.getDefault();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-c")) {
                if (i + 1 < args.length) {
                    ServerConfig.init(args[++i]);
                } else {
                    usage();
                }
            } else if (args[i].equals("-auto")) {
                auto = true;
            } else if (args[i].equals("-l")) {
                // -l needs both a language and a country after it. Unknown arguments are silently
                // ignored.
                if (i + 2 < args.length) {
                    newLocale = new Locale(args[++i], args[++i]);
                    Locale.setDefault(newLocale);
                } else {
                    usage();
                }
            } else if (args[i].equals("-?")) {
                usage();
            }
        }

        // Logging is set up before create() because the constructor already logs.
        Log.init();

        NMS nms = create();
        // a normal end of the process (SIGTERM, as imadmin stop sends) stops the server
        Runtime.getRuntime().addShutdownHook(new Thread(nms::stop));
        // run() executes on the main thread and returns once the listeners are started.
        nms.run();
    }
}
