package com.sun.im.gateway.http.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The gateway's log: the log4j category "httpbind" (log4j is packed into the WAR). Without a
 * log4j configuration of its own it goes to the console, at INFO.
 */
public class GatewayLog {

    private static final Logger log = Logger.getLogger("httpbind");

    static {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
        }
    }

    public static boolean isDebugOn() {
        return log.isDebugEnabled();
    }

    public static void debug(String msg) {
        log.debug(msg);
    }

    public static void info(String msg) {
        log.info(msg);
    }

    public static void warning(String msg) {
        log.warn(msg);
    }
}
