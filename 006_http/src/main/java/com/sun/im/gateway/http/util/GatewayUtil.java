package com.sun.im.gateway.http.util;

import com.sun.im.gateway.http.ManagerConstants;

/**
 * The ids of a client's packets are "fudged" with its session id (sid:id) on their way to the
 * server, so that every id on the gateway's shared server link is unique.
 */
public class GatewayUtil {

    public static String fudgeId(String sid, String id) {
        return sid + ManagerConstants.ID_SID_SEPERATOR + id;
    }

    /**
     * The client's own id back from a fudged one; an id without the separator is returned as it
     * is.
     */
    public static String unfudgeId(String id) {
        int i = id.indexOf(ManagerConstants.ID_SID_SEPERATOR);
        return (i < 0) ? id : id.substring(i + 1);
    }
}
