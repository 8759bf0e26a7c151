/*
 * Runs a watchdog process that loads the instant-messaging configuration, builds one watchdog
 * component each for the server, the multiplexor and the calendar agent, and then checks them once
 * per period in a loop. All settings live in static fields that loadConf fills and then refreshes
 * at the start of every cycle, so a changed configuration file takes effect on the next cycle.
 * ServerConfig.init must run before Log.init and loadConf, because both read from that
 * configuration. The loop ends when the configuration cannot be reloaded, or when a watched
 * component has failed more than the allowed number of times and its check() still returns false.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringUtility;

import java.io.File;

/**
 * All state is static and is driven from main; no instance is ever created.
 */
public class Watchdog {
    
    /**
     * Set only by the -v argument; it gates every myPrint call, while Log calls are not affected.
     */
    private static boolean _verbose = false;
    
    private static boolean _watchServer = false;
    private static boolean _watchMux = false;
    private static boolean _watchCalBot = false;
    
    /**
     * Starts true and is overwritten by loadConf from iim_server.monitor.enable. main clears it
     * when the monitoring class cannot be loaded or its component cannot be built.
     */
    private static boolean _useMFWK = true;
    private static boolean _useSSL = false;
    
    // Watchdog state variables
    private static int period = 2*60*1000; // millisec
    /**
     * Default relative path, replaced by the value after -c. It is given to ServerConfig.init and
     * passed to every component.
     */
    private static String _configFile = ".." + File.separator + "config" +File.separator + "iim.conf";
    private static int _timeout = 10;
    private static int _numberOfCycles = 10;
    /**
     * A component only counts as over the limit when its failure count is strictly greater than
     * this value, so 3 means a fourth failure within the window.
     */
    private static int _maxRetries = 3;
    
    private static String _cwd;
    
    /**
     * These defaults hold only until loadConf runs. It rebuilds every path from
     * iim.instancevardir, and _serverPidFile and _serverJmxPortFile stay null until then.
     */
    private static String _varDir = "..";
    private static String _logDir;
    private static String _serverPidFile;
    private static String _muxPidFile = ".." + File.separator + "log" + File.separator + "mux.pid";
    private static String _calBotPidFile = ".." + File.separator + "log" + File.separator + "calimbot.pid";
    private static String _serverJmxPortFile;
    
    /**
     * Built in loadConf from the listen-port settings, with fallback ports 5222 and 5269.
     */
    private static HostPort _muxHostPort;
    private static HostPort _serverHostPort;
    
    private static final String PERIOD = "iim_wd.period";
    private static final String MAX_RETRIES = "iim_wd.maxretries";
    
    /**
     * The absolute path of "." ends in the dot, so dropping the last character leaves the
     * directory with its trailing separator, e.g. "/opt/im/sbin/." becomes "/opt/im/sbin/".
     */
    public static String getCWD() {
        File f = new File(".");
        String cwd = f.getAbsolutePath();
        return cwd.substring(0, cwd.length()-1);
    }
    
    private static void myPrint(boolean newLine, String stuffToPiout) {
        if (_verbose) {
            if (newLine) {
                System.out.println(stuffToPiout);
            } else {
                System.out.print(stuffToPiout);
            }
        }
    }
    
    private static void myPrint(String stuffToPiout) {
        myPrint(true, stuffToPiout);
    }
    
    /**
     * Re-reads a fresh ServerConfig and recomputes every setting. It returns true only if
     * execution reaches the rv assignment without an exception. An exception thrown later still
     * returns true.
     */
    private static boolean loadConf() {
        
        boolean rv = false;
        
        try {
            ServerConfig sc = ServerConfig.getFreshServerConfig();
            
            // monitoring parameters (period is read in seconds)
            try {
                // The period is configured in seconds, e.g. "120" becomes 120000 ms after the
                // multiplication below. A value that cannot be parsed falls back to 300 s.
                period = Integer.parseInt(sc.getSetting(PERIOD, "300"));
            } catch (Exception e) {
                Log.error("unable to parse watchdog period value from config file. Defaulting to 5 minutes");
                Log.printStackTrace(e);
                period  = 300;
            }
            period *= 1000;
            
            _watchServer = StringUtility.getBoolean(sc.getSetting("iim_server.enable", "true"),true);
            _watchMux = StringUtility.getBoolean(sc.getSetting("iim_mux.enable", "false"),true);
            _watchCalBot = StringUtility.getBoolean(sc.getSetting("iim_agent.enable", "false"),false);
            Log.debug("_watchCalBot?["+_watchCalBot+"]");
            
            // This parse has no local catch. A non-numeric value jumps to the outer catch and
            // leaves rv false, which makes the main loop stop.
            _maxRetries = Integer.parseInt(sc.getSetting(MAX_RETRIES, "3"));
            
            // A separator is appended here so that _logDir becomes "<vardir>/log/" and the pid
            // file names can be joined to it directly.
            _varDir = sc.getSetting("iim.instancevardir", "..") + File.separator;
            _logDir = _varDir + "log" + File.separator;
            
            //server paramters
            _serverPidFile = _logDir + sc.getSetting("iim.pidfile", "xmppd.pid");
            _muxPidFile = _logDir + "mux.pid";
            _calBotPidFile = _logDir + "agent-calendar.pid";
            _serverJmxPortFile = _logDir + "xmppd.jmx";
            
            // mux parameters
            _muxHostPort = new HostPort(sc.getSetting("iim_mux.listenport", "5222"), 5222);
            
            // server rv wrapper
            _serverHostPort = new HostPort(sc.getSetting("iim_server.port", "5269"), 5269);
            
            // Set before the SSL and monitoring settings are read, so a failure in those lines
            // does not make the reload count as failed.
            rv = true;
            
            _useSSL = StringUtility.getBoolean(sc.getSetting("iim_mux.usessl", "off"),false);
            
            Log.info("Starting watchdog using [" + _configFile + "] as configuration file");
            Log.debug("watchdog main parameters: monitoring server?["+_watchServer+"] monitoring multiplexor?["+ _watchMux +"] monitoring agents?[" + _watchCalBot +
                    "] period ["+ period +"]ms fail over after ["+_maxRetries+"] retries var dir ["+_varDir+"] log dir[" + _logDir + "]");
            Log.debug("server main parameters: server hostport [" + _serverHostPort.toString() + "] server jmx file [" + _serverJmxPortFile + "] server pid file ["+_serverPidFile+"]");
            Log.debug("multiplexor main parameters: multiplexor hostport [" + _muxHostPort + "] SSL on?[" + _useSSL + "] multiplexor pid file[" + _muxPidFile + "]");
            Log.debug("agents main parameters: calendar agent pid file [" + _calBotPidFile + "]");

            // This is re-read every cycle, but main chooses the server component type only once,
            // so a later change does not switch the component.
            _useMFWK = StringUtility.getBoolean(sc.getSetting("iim_server.monitor.enable"),true);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rv;
    }
    
    private static void usage() {
        myPrint("Usage: config file must be specified");
    }
    
    public static void main(String[] args) {
        boolean keepLooping = true;
        _cwd = getCWD();
        try {
            
            // handle command line arguments
            for (int i = 0; i < args.length; i++) {
                // The -c flag takes the next argument as the config file. When no argument
                // follows, the usage text is printed only if -v was seen earlier, because myPrint
                // checks _verbose.
                if (args[i].equals("-c")) {
                    if ((i + 1) < args.length) {
                        i++;
                        _configFile = args[i];
                    } else {
                        usage();
                    }
                }
                if (args[i].equalsIgnoreCase("-v")) {
                    _verbose = true;
                }
            }
            
            // Initialize ServerConfig with configuration file
            ServerConfig.init(_configFile);
            
            // Logging is set up only after ServerConfig.init, so configuration problems before
            // this point are seen only as stack traces in the outer catch.
            Log.init("iim_wd");
            
            Log.notice("Loading configuration from " + _configFile);
            // The result is ignored here; the first loadConf call inside the loop decides whether
            // monitoring starts.
            loadConf();
            
            WatchdogComponent wdcServer = null;
            try {
                //Check if monitoring framework is installed
                ClassLoader.getSystemClassLoader().loadClass("com.sun.mfwk.util.instrum.MfStatus");
            } catch (Exception e) {
                _useMFWK = false;
            }
            if (_useMFWK) {
                try {
                    // The component class is looked up by name at run time and given a constructor
                    // taking four Strings, the last being the JMX port file. Any exception here
                    // falls back to the host/port based component below.
                    Class stringClass = ClassLoader.getSystemClassLoader().loadClass("java.lang.String");
                    
                    Class paramTypes[] = new Class[4];
                    paramTypes[0] = stringClass;
                    paramTypes[1] = stringClass;
                    paramTypes[2] = stringClass;
                    paramTypes[3] = stringClass;
                    
                    Object params[] = new Object[4];
                    params[0] = _configFile ;
                    params[1] = _serverPidFile;
                    params[2] = "server";
                    params[3] = _serverJmxPortFile;
                    
                    // instantiate an instance of watchdog component
                    wdcServer = (WatchdogComponent)(Class.forName("com.meltatra.im.server.WatchdogComponentMFWK").getDeclaredConstructor(paramTypes).newInstance(params));
                    
                    Log.notice("JES Monitoring framework found");
                } catch (Exception e) {
                    _useMFWK = false;
                }
            }
            if (!_useMFWK) {
                try{
                    Log.info("Not using Monitoring framework");
                    
                    // This fallback constructor takes three Strings and a HostPort. If it also
                    // fails, main returns and no monitoring takes place.
                    Class stringClass = ClassLoader.getSystemClassLoader().loadClass("java.lang.String");
                    Class hostPortClass = ClassLoader.getSystemClassLoader().loadClass("com.sun.im.service.util.HostPort");
                    
                    Class paramTypes[] = new Class[4];
                    paramTypes[0] = stringClass;
                    paramTypes[1] = stringClass;
                    paramTypes[2] = stringClass;
                    paramTypes[3] = hostPortClass;
                    
                    Object params[] = new Object[4];
                    params[0] = _configFile ;
                    params[1] = _serverPidFile;
                    params[2] = "server";
                    params[3] = _serverHostPort;
                    
                    // instantiate an instance of watchdog component
                    wdcServer = (WatchdogComponent)(Class.forName("com.meltatra.im.server.WatchdogComponentJSO").getDeclaredConstructor(paramTypes).newInstance(params));
                    
                } catch (Exception e) {
                    Log.error("Failed to start watchdog: " +e);
                    Log.printStackTrace(e);
                    return;
                }
            }
            // instantiate an instance of watchdog component
            WatchdogComponent wdcMux = new WatchdogComponentJSO(_useSSL, _configFile, _muxPidFile, "mux", _muxHostPort);

            WatchdogComponent wdcCalBot = new WatchdogComponent(_configFile, _calBotPidFile, "calbot");
            // Once set, the calendar agent is never watched again for the life of this process.
            boolean calbotUnconfigured = false;
            
            // Entering the main monitoring loop
            while (keepLooping) {
                // Reset every cycle, so a multiplexor restart forced by a server restart skips
                // only that cycle's multiplexor watch.
                boolean muxRestarted = false;
                if (loadConf()) {
                    // first we check the server component
                    if (_watchServer && wdcServer.watch()) {
                        Log.info("Server restarted. Forcing Multiplexor restart");
                        
                        // we restart iimmux if iimserver was restarted
                        if (_watchMux) {
                            
                            wdcMux.restart();
                        }
                        muxRestarted = true;
                        Log.debug("Server and Multiplexor restarted");
                    }
                    
                    Log.info("Server failed " + wdcServer.failuresCount() +" times in the last " + wdcServer.getNumberOfCycles() + " cycles and max is set to " + _maxRetries);
                    
                    // if server has not been restarted and it is time for mux to be monitored
                    // the by-pass an unnecessary mux restart
                    if (_watchMux &&
                            !muxRestarted &&
                            wdcMux.watch()) {
                        Log.info("Multiplexor restarted");
                        myPrint("muliplexor restarted");
                    }
                    
                    Log.debug("Multiplexor failed " + wdcMux.failuresCount() +" times in the last " + wdcMux.getNumberOfCycles() + " cycles and max is set to " + _maxRetries);
                    
                    if (_watchCalBot && !calbotUnconfigured) {
                        
                        // The return value is ignored; only the failure count below decides
                        // whether agent watching is disabled.
                        wdcCalBot.watchRV();
                        
                        Log.debug("Agent:Calendar failed " + wdcCalBot.failuresCount() +" times in the last " + wdcCalBot.getNumberOfCycles() + " cycles and max is set to " + _maxRetries);
                        
                        // With _maxRetries at 3, the fourth counted failure disables agent
                        // watching permanently.
                        if (wdcCalBot.failuresCount() > _maxRetries) {
                            // un-configure calbot
                            calbotUnconfigured = true;
                            String msg = "Restarted Agent:Calendar " + _maxRetries + " times in " + wdcCalBot.getNumberOfCycles() + " cycles - Disabling Agent:Calendar watching";
                            
                            System.out.println(msg);
                            Log.warning(msg);
                        }
                    }
                    
                    
                    // check the number of failure occurrences vs. the max allowed
                    if ((_watchMux && wdcMux.failuresCount() > _maxRetries &&
                            !wdcMux.check()) ||
                            (_watchServer && wdcServer.failuresCount() > _maxRetries &&
                            !wdcServer.check())) {
                        
                        // stop trying
                        keepLooping = false;
                        
                        String msg = "Failing over as watchdog restarted services " + _maxRetries + " times within " +
                                wdcServer.getNumberOfCycles() + " cycles";
                        Log.error(msg);
                        myPrint(msg);
                    }
                    
                    // The sleep still happens in the cycle that ends the loop, because keepLooping
                    // is tested only after it.
                    Log.debug("Will check again in " + period);
                    // snooze before the next monitoring cycle
                    Thread.sleep(period);
                    
                } else {
                    // we could not reload the configuration
                    keepLooping = false;
                    // A failed reload ends the loop at once, without sleeping.
                    String msg = "Could not reload configuration file";
                    Log.fatal(msg);
                    myPrint(msg);
                }
            }
            
        }  catch (Exception e) {
            // Any exception that escapes setup or the loop ends the process with status 1. A
            // normal end of the loop exits with 0.
            Log.printStackTrace(e);
            System.exit(1);
        }
        System.exit(0);
    }
}
