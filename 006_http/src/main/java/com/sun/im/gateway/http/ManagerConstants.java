/*
 * Constants shared by the HTTP binding gateway: tag names read from client requests, default
 * session limits, the plain body wrapper, the id and sid separator, and codes for the kinds of
 * server response.
 */
package com.sun.im.gateway.http;

/**
 * Holds all the constants used in the package.
 */
public interface ManagerConstants {
    /**
     * Without final written here it is still constant, because every field of an interface is
     * implicitly public, static and final.
     */
    public static String AUTHENTICATION_SESSION_ID_ATTRIBUTE =
        "authSessionId";
    public static final String UTF_8 = "UTF-8";
    public static final String WAIT_TAG_NAME = "wait";
    public static final String TO_TAG_NAME = "to";
    public static final String ROUTE_TAG_NAME = "route";
    public static final String RID_TAG_NAME = "rid";
    public static final String KEY_TAG_NAME = "key";
    public static final String NEWKEY_TAG_NAME = "newkey";
    public static final String CONTENT_TAG_NAME = "content";
    public static final String HOLD_TAG_NAME = "hold";
    /**
     * Defaults used when a request leaves the value out; their units are set by the code that
     * reads them.
     */
    public static final int DEFAULT_MAX_HOLD = 10;
    public static final int DEFAULT_REQUESTS_VALUE = 2;
    public static final int DEFAULT_INACTIVITY_VALUE = 120;
    public static final int DEFAULT_POLLING_VALUE = 1;
    public static final int DEFAULT_WAIT_VALUE = 60;
    public static final int DEFAULT_MAX_CACHED_PACKETS = 0;
    public static final int DEFAULT_MAX_CACHED_BYTES = 0;
    public static final int DEFAULT_ROUNDTRIP_DELAY = 1;
    /**
     * Opening and closing httpbind body tags that wrap plain XMPP content sent to the client.
     */
    public static final String PLAIN_BODY_START =
	    "<body xmlns='http://jabber.org/protocol/httpbind'>";
    public static final String PLAIN_BODY_END =
	    "</body>";
    /**
     * Single character placed between an id and a sid.
     */
    public static final char ID_SID_SEPERATOR = ':';
    public static final long SLEEP_TIME = 500; // 0.5sec
    public static final String DEFAULT_CONTENT_TYPE =
	    "text/xml; charset=utf-8";
    /**
     * Codes that tell an ordinary server message apart from a stream error response.
     */
    public static final int SERVER_MESSAGE_RESPONSE = 1;
    public static final int SERVER_STREAM_ERROR_RESPONSE = 2;
}
