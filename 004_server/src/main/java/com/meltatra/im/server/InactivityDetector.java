package com.meltatra.im.server;

/**
 * Time limits of connections that are being set up.
 */
class InactivityDetector {

    /**
     * How long (ms) a connection to another server may take to open and pass dialback; after
     * that a new attempt may start.
     */
    static long _setupTimeout = 60 * 1000;
}
