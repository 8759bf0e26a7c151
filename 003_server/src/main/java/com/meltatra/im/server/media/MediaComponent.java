package com.meltatra.im.server.media;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;
import com.sun.voip.Logger;
import com.sun.voip.server.Bridge;
import com.sun.voip.server.SipServer;
import com.sun.voip.server.SipUtil;

import java.util.Properties;

import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.MediaService;

/*
 * This class initializes/creates the voice-component.
 * It depends on config parameters from the server configuration.
 */
public class MediaComponent {
    // configuration values
    public static final String VOIP_JID_ID = "voip.jid";
    public static final String VOIP_PASSWORD_ID = "voip.password";
    public static final String VOIP_SERVER_URL = "voip.iim_server"; 
    public static final String VOIP_SIP_PROXY = "voip.sip_proxy";
    public static final String IIM_DOMAIN = "iim_server.domainname";
    public static final String VOIP_SIPLOG = "voip.siplog";
    public static final String VOIP_SIP_IPADDR = "voip.sip_ipaddr";

    String _provider =
	"com.sun.im.service.xmpp.XMPPComponentSessionProvider";

    CollaborationSessionFactory _collabfac;
    String _compJID;
    CollaborationSession session;
    MediaService voipservice;
    ServerConfig _config; // server-config
    private static MediaComponent voip_component;

    private MediaComponent() {

    }

    /**
     * Opens a component session with the configured JID and password, registers the Jingle
     * listener, then starts the SIP stack. Exceptions are logged here and rethrown, so main's
     * fatal-exit branch sees them.
     */
    public void initialize() {
	try {
	    Log.info("initializing voip component");
	    _config = ServerConfig.getServerConfig();
	    /* Get the component's JID */
	    _compJID = _config.getConfigValue(VOIP_JID_ID);
	    /* Create a component session */
	    _collabfac = new CollaborationSessionFactory(_provider);
	    // Set on the provider ahead of getSession, so it is already in place when the session is
	    // created.
	    ApplicationInfo appinfo = new MediaAppInfo();
	    _collabfac.getCollaborationSessionProvider().setApplicationInfo(
								       appinfo);
	    session = 
		_collabfac.getSession(_config.getConfigValue(VOIP_SERVER_URL),
						    _compJID, 
						    _config.getConfigValue(VOIP_PASSWORD_ID),
						    null);
	    /* Get the media service from the session */
	    voipservice = session.getMediaService();
	    // The listener keeps this session so each incoming initiate can start its call on it.
	    voipservice.addListener(new MediaComponentListener(session));
	    // Runs last: it reads _config, which is assigned above, and starts SIP only once the
	    // session and listener are ready.
	    initSipStack();
	} catch(Exception ex) {
	    Log.error("Error during initialize " + ex.getMessage());
	    ex.printStackTrace();
	    throw new RuntimeException(ex);
	}

    }

    /**
     * Initializes the SIP stack from the server configuration
     */
    public void initSipStack() {
	// Build the SIP stack properties from the server configuration

	Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "JAIN SIP 1.1");
        properties.setProperty("javax.sip.RETRANSMISSION_FILTER", "on");
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "16");
        String ipaddr = _config.getConfigValue(VOIP_SIP_IPADDR);


	// The address goes both into system properties and the stack properties. A null value makes
	// either call throw NullPointerException.
	System.setProperty("javax.sip.IP_ADDRESS", ipaddr);
        properties.setProperty("javax.sip.IP_ADDRESS", ipaddr);
        properties.setProperty("gov.nist.javax.sip.DEBUG_LOG", _config.getConfigValue(VOIP_SIPLOG));
	
	// The SIP stack debug log and the voip Logger write to the same configured file.
	Logger.init(_config.getConfigValue(VOIP_SIPLOG), true);
	
        // Built for its side effect of starting the stack; the instance is not kept.
        new SipServer(properties);

        SipUtil.initialize();
        Bridge.setBridgeLocation("IND");
    }

    public static void usage() {
	System.out.println("Arguments: -c <config-filename>");
    }

    public static void main(String[] args) {

	if (args.length > 0) {
	    if ((args.length == 2) && args[0].equals("-c")) {
		String configfile = args[1];
		ServerConfig.init(configfile);
	    }
	    else {
		usage();
		System.exit(-1);
	    }
	}
        // initialize the iim log
    	Log.init("voip-component");

        // Intialize the server configuration
        ServerConfig.getServerConfig();
	// Kept in a static field so the component stays reachable after main returns.
	voip_component = new MediaComponent();
	try {
	    voip_component.initialize();
	} catch (Exception e) {
	    Log.fatal("Intialization failed");
	    Log.printStackTrace(e);
	    System.exit(1);
	}
    }

}
