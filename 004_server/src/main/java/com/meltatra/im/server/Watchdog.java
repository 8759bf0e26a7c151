/*
 * Runs as a standalone supervisor that periodically checks the server, the multiplexor and the
 * calendar agent and restarts whichever fails. main parses the command line, initialises
 * configuration and logging, and builds one WatchdogComponent per service; the server's class is
 * picked by reflection, depending on whether the monitoring framework classes can be loaded. It
 * then loops: each cycle reloads the configuration through loadConf, watches each enabled service
 * and sleeps for the period. All settings are static fields that loadConf rewrites every cycle.
 * The loop ends when the configuration cannot be reloaded, or when a service keeps failing beyond
 * the retry limit and also fails a fresh check.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringUtility;

import java.io.File;

public class Watchdog {
    
   private static boolean _verbose = false;
    private static boolean _watchServer = false;
    private static boolean _watchMux = false;
    private static boolean _watchCalBot = false;

    private static boolean _useMFWK = true;
    private static boolean _useSSL = false;

    /**
     * Initial value in milliseconds (two minutes); loadConf replaces it with the configured number
     * of seconds times 1000.
     */
    private static int period = 120 * 1000;
    /**
     * Default relative path, replaced by the value after -c when one is given.
     */
    private static String _configFile = ".."+File.separator+"config"+File.separator+"iim.conf";
    private static int _timeout = 10;
    private static int _numberOfCycles = 10;
    private static int _maxRetries = 3;
    private static String _cwd;
    private static  String _varDir = "..";
    private static String _logDir;
    private static  String _serverPidFile;
    /**
     * These defaults are overwritten by loadConf with paths under the configured instance var
     * directory.
     */
    private static  String _muxPidFile = ".."+File.separator+"log"+File.separator+"mux.pid";
    private static  String _calBotPidFile = ".."+File.separator+"log"+File.separator+"calimbot.pid";
    private static  String _serverJmxPortFile;
    private static HostPort _muxHostPort;
    private static HostPort _serverHostPort;
    private final static String PERIOD = "iim_wd.period";
    private final static String MAX_RETRIES = "iim_wd.maxretries";

    /**
     * Resolves "." to an absolute path and strips the final dot, so the result keeps its trailing
     * separator, for example "/opt/im/bin/." becomes "/opt/im/bin/".
     */
    public static String getCWD (){
        File f = new File(".");
        String cwd = f.getAbsolutePath();
        // Get rid of the last '.'
        cwd = cwd.substring(0,cwd.length()-1);
        return cwd;
    }
    
    /**
     * Prints only when -v was given; otherwise everything sent through here is discarded.
     */
    private static void myPrint( boolean newLine, String stuffToPiout){
        if(_verbose){
            if(newLine){
                System.out.println(stuffToPiout);
            }
            else{
                System.out.print(stuffToPiout);
            }
        }
    }

    private static void myPrint( String stuffToPiout){
        myPrint(true, stuffToPiout);
    }
    
    /**
     * Re-reads the configuration file and refreshes every setting. It returns true once both
     * host/port values are built. An exception before that point yields false, which the main loop
     * treats as fatal; an exception after it is printed but still yields true.
     */
    private static boolean loadConf(){
        ServerConfig sc;
        boolean rv = false;
        try {
            sc = ServerConfig.getFreshServerConfig();
            // General watchdog settings
            try{
                // The period setting is in seconds; "300" is used when the key is absent, and a
                // value that does not parse also falls back to 300.
                period = Integer.parseInt(sc.getSetting(PERIOD,"300"));
            }
            catch (Exception e){
                Log.error("unable to parse watchdog period value from config file. Defaulting to 5 minutes");
                Log.printStackTrace(e);
                // Defaulting to 5 minutes
                period = 300;
            }

            // converting to milliseconds
            period = period * 1000;
            _watchServer =  StringUtility.getBoolean(sc.getSetting("iim_server.enable","true"), true);
            _watchMux = StringUtility.getBoolean(sc.getSetting("iim_mux.enable","false"), true);
            _watchCalBot =  StringUtility.getBoolean(sc.getSetting("iim_agent.enable","true"), true);
            _maxRetries = Integer.parseInt( sc.getSetting(MAX_RETRIES,"3"));

            // Names management
            _varDir = sc.getSetting("iim.instancevardir", "..") + File.separator;
            _logDir =_varDir + "log" + File.separator;
            _serverPidFile = _logDir + sc.getSetting("iim.pidfile", "xmppd.pid");
        	_muxPidFile = _logDir + "mux.pid";
            _calBotPidFile =  _logDir + "agent-calendar.pid";
            _serverJmxPortFile = _logDir + "xmppd.jmx";

            _muxHostPort = new HostPort(sc.getSetting("iim_mux.listenport", "5222"),5222);
        	_serverHostPort = new HostPort(sc.getSetting("iim_server.port", "5269"),5269);

            rv = true;
            _useSSL = StringUtility.getBoolean(sc.getSetting("iim_mux.usessl","off"), false);

            Log.info("Starting watchdog using [" + _configFile+"] as configuration file");

            Log.debug("watchdog main parameters:"
                      + " monitoring server?[" + _watchServer
                      + "] monitoring multiplexor?[" + _watchMux
                      + "] monitoring agents?["+ _watchCalBot
                      + "] period ["+ period + "]ms"
                      + " fail over after ["+ _maxRetries+ "] retries"
                      + " var dir ["+ _varDir + "]"
                      +" log dir["+_logDir +"]");

            Log.debug("server main parameters:"
                      + " server hostport [" + _serverHostPort.toString()
                      + "] server jmx file [" + _serverJmxPortFile
                      + "] server pid file [" + _serverPidFile +"]");

            Log.debug("multiplexor main parameters:"
                      + " multiplexor hostport [" + _muxHostPort
                      + "] SSL on?[" + _useSSL
                      + "] multiplexor pid file[" + _muxPidFile +"]");

            Log.debug("agents main parameters:"
                      + " calendar agent pid file [" + _calBotPidFile + "]");

            // Re-read each cycle, but main chooses the server component class only once, before
            // the loop starts.
            _useMFWK=StringUtility.getBoolean(sc.getSetting("iim_server.monitor.enable"), true);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return rv;
    }

    private static void usage(){
        myPrint("Usage: config file must be specified");
    }

    public static void main(String[] args){
        boolean keepLooping = true;

        _cwd = getCWD();

        try{
            for(int i = 0; i < args.length; i++) {
                if(args[i].equals("-c")) {
                    if(i+1 < args.length) {
                        _configFile = args[++i];
                    }
                    else{
                        usage();
                    }
                }
                if(args[i].equalsIgnoreCase("-v")){
                    _verbose = true;
                }
            }
            // Configuration and logging must be initialised before loadConf, which reads through
            // ServerConfig and logs through Log.
            ServerConfig.init( _configFile);
            Log.init("iim_wd");
            Log.notice("Loading configuration from "+_configFile);
            
            loadConf();

            WatchdogComponent wdcServer = null;

            // The monitoring framework is used only if its classes are available
            try {
                // Any failure to load this class through the system class loader turns off use of
                // the monitoring framework.
                ClassLoader.getSystemClassLoader().loadClass("com.sun.mfwk.util.instrum.MfStatus");
            } catch(Exception e) {
                _useMFWK = false;
            }

            if (_useMFWK) {
                try {
                    Class[] paramTypes = null;
                    Object[] params = null;

                    Class javaLangString = ClassLoader.getSystemClassLoader().loadClass(
                        "java.lang.String");

                    paramTypes = new Class[] { javaLangString, javaLangString, javaLangString,
                        javaLangString };
                    params = new Object[] { _configFile, _serverPidFile, "server", _serverJmxPortFile };

                    // The server component is built reflectively from the config file, pid file,
                    // label "server" and JMX port file, so this class has no compile-time
                    // reference to the framework-based class. Any failure here switches to the
                    // fallback below.
                    wdcServer = (WatchdogComponent) Class.forName("com.meltatra.im.server.WatchdogComponentMFWK").getDeclaredConstructor(paramTypes)
                        .newInstance(params);
                    Log.notice("JES Monitoring framework found");
                } catch(Exception e) {
                    _useMFWK = false;
                }
            }

            // Fallback server component that tests the server by opening a client stream to the
            // server host and port. If even this cannot be built, main returns without entering
            // the loop.
            if (!_useMFWK) {
                try {
                    Log.info("Not using Monitoring framework");
                    Class[] paramTypes = null;
                    Object[] params = null;

                    Class javaLangString = ClassLoader.getSystemClassLoader().loadClass(
                        "java.lang.String");
                    Class com_sun_im_service_util_HostPort = ClassLoader.getSystemClassLoader().
                        loadClass("com.sun.im.service.util.HostPort");

                    paramTypes = new Class[] { javaLangString, javaLangString, javaLangString,
                        com_sun_im_service_util_HostPort };
                    params = new Object[] { _configFile, _serverPidFile, "server", _serverHostPort };
                    wdcServer = (WatchdogComponent) Class.forName("com.meltatra.im.server.WatchdogComponentJSO").getDeclaredConstructor(paramTypes)
                        .newInstance(params);
                } catch(Exception e) {
                    Log.error("Failed to start watchdog: " + e);
                    Log.printStackTrace(e);
                    return;
                }
            }

            // The multiplexor is always tested over a stream, using TLS when iim_mux.usessl is on;
            // the calendar agent gets only the base process check.
            WatchdogComponent wdcMux = new WatchdogComponentJSO(_useSSL, _configFile, _muxPidFile, "mux", _muxHostPort);
            WatchdogComponent wdcCalBot = new WatchdogComponent(_configFile, _calBotPidFile, "calbot");

            // Once set, the calendar agent is no longer watched for the rest of the run.
            boolean calbotUnconfigured = false;
            while(keepLooping) {
                // Increments and get the cycle status
                boolean muxRestarted = false;
                // A failed reload ends the loop. A successful one also refreshes the period and
                // the enable flags used below.
                if (loadConf()) {
                    // watch is true when the server failed its check and a restart command ran.
                    // muxRestarted then keeps the multiplexor from being checked and restarted a
                    // second time in the same cycle.
                    if (_watchServer && wdcServer.watch()){
                        Log.info("Server restarted. Forcing Multiplexor restart");
                        if (_watchMux) {
                            wdcMux.restart();
                        }
                        muxRestarted = true;
                        Log.debug("Server and Multiplexor restarted");
                    }
                    Log.info("Server failed " + wdcServer.failuresCount() + " times in the last " + wdcServer.getNumberOfCycles() + " cycles and max is set to " + _maxRetries);

                    // Short-circuiting means watch is called only when the multiplexor is enabled
                    // and was not just restarted, so no cycle result is recorded for it otherwise.
                    if (_watchMux && !muxRestarted && wdcMux.watch()) {
                        Log.info("Multiplexor restarted");
                        myPrint("muliplexor restarted");
                    }
                    Log.debug("Multiplexor failed " + wdcMux.failuresCount() + " times in the last " + wdcMux.getNumberOfCycles() + " cycles and max is set to " + _maxRetries);

                    if (_watchCalBot && !calbotUnconfigured) {
                        // The restart result is ignored; only the rolling failure count decides
                        // whether watching goes on. For example, with maxretries 3 and a 10-cycle
                        // window, a fourth failed cycle within the last ten disables agent
                        // watching.
                        wdcCalBot.watchRV();
                        Log.debug("Agent:Calendar failed " + wdcCalBot.failuresCount() + " times in the last " + wdcCalBot.getNumberOfCycles() + " cycles and max is set to " + _maxRetries);
                        if (wdcCalBot.failuresCount() > _maxRetries) {
                            calbotUnconfigured = true;
                            String msg = "Restarted Agent:Calendar " + _maxRetries + " times in " + wdcCalBot.getNumberOfCycles() + " cycles - Disabling Agent:Calendar watching";
                            System.out.println(msg);
                            Log.warning(msg);
                        }
                    }


                    // Check if need to bailout
                    if (((_watchMux) && (wdcMux.failuresCount() > _maxRetries) && (! wdcMux.check())) ||
                        ((_watchServer) && (wdcServer.failuresCount() > _maxRetries) && (! wdcServer.check()))) {
                        keepLooping = false;
                        String msg = "Failing over as watchdog restarted services " + _maxRetries + " times within " + wdcServer.getNumberOfCycles() + " cycles";
                        Log.error(msg);
                        // Guaranteed to be the last print :-)
                        myPrint(msg);
                    }
                    Log.debug("Will check again in " + period);
                    // The sleep also runs in the cycle that decides to stop, so the exit comes one
                    // period later.
                    Thread.sleep(period);
                }
                else{
                    keepLooping = false;
                    String msg = "Could not reload configuration file";
                    Log.fatal(msg);
                    // Guaranteed to be the last print :-)
                    myPrint(msg);
                }
            }

        }
        catch(Exception e){
            Log.printStackTrace( e);
            System.exit(1);
        }
        System.exit(0);
    }
}
