package com.meltatra.im.server;

public abstract class ServerSocketListener {
	
	public abstract void closeChannel(Object key);

    int _inactivityTimeout = 1000*60*15;
    public static final String INACTIVITY_TIMEOUT = "iim_server.clienttimeout";

    /**
     * How long a connection that has not logged in may stay idle, in milliseconds.
     */
    int _setupTimeout = 1000*60*5;

    /**
     * The port the connections come in on.
     */
    NetworkAccessPoint _nap;

    /**
     * Reads the inactivity timeout.
     */
    void initialize(){
    	ServerConfig sc = ServerConfig.getServerConfig();
    	String s = sc.getSetting(INACTIVITY_TIMEOUT,"15");
    	int tmptimeout = 15;
    	try{
    		tmptimeout = Integer.parseInt(s);
    	}catch(Exception e){
    		
    	}
    	// the setting is in minutes; negative values are kept as they are
    	if (tmptimeout < 0 )
    		_inactivityTimeout = tmptimeout;
    	else {
    		_inactivityTimeout = tmptimeout * 60 * 1000;
    	}
    }

    Thread startActivityMonitor(Runnable r){
    	Thread t = null;
    	initialize();
    	
    	if (_inactivityTimeout > 0){
    		t = new Thread(r);
    		t.start();
    	}
    	return t;
    }
}
