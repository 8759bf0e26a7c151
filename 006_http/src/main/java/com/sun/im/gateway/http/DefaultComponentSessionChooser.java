/*
 * Round-robin picker over a domain's session list that skips disconnected sessions. For each list
 * it remembers, in sessionCounts, the index it last returned and starts looking from the next one.
 * When no session in the list is connected it returns null and leaves the remembered index
 * unchanged.
 */
package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DefaultComponentSessionChooser implements ComponentSessionChooser {
    // Map from domainList -> lastUsedIndex
    Map sessionCounts = new HashMap();

    public ComponentSession chooseSession(List sessions, String domain) {
        ComponentSession retval = null;

        Iterator iter = sessions.iterator();
        ComponentSession session;
        int count = 0, reqdCount = 0, match = -1;
        // retval is non-null and match is not -1 when there is at least one connected session
        Integer tcount = (Integer)sessionCounts.get(sessions);
        if (null != tcount) {
            reqdCount = tcount.intValue() + 1;
            // With 3 sessions and a last index of 2, reqdCount becomes 3 and wraps to 0.
            if (reqdCount >= sessions.size()) reqdCount = 0; // repeat the list
        }

        while (iter.hasNext()) {
            session = (ComponentSession) iter.next();
            if (GatewayLog.isDebugOn()) {
                GatewayLog.debug("DefaultComponentSessionChooser: session : " + session +
                    " for domain - " + domain + " , connected : " + session.isConnected() +
                    " , match : " + match + " , retval : " + retval);
            }
            if (session.isConnected()) {
                // Example: sessions [A, B, C], last index 0, so reqdCount 1. A is connected at
                // count 0, below 1, so it becomes the fallback; B is disconnected; C is connected
                // at count 2, so C is returned and 2 is stored. If only A were connected, A would
                // be returned and 0 stored.
                if (reqdCount <= count) {
                    // next connected session in round-robin order
                    retval = session;
                    match = count;
                    break;
                }
                if (null == retval) {
                    // fall back to the first connected session
                    retval = session;
                    match = count;
                }
            }
            count++;
        }

        if (-1 != match) {
            // found one
            sessionCounts.put(sessions, new Integer(match));
        }

        if (GatewayLog.isDebugOn()) {
            GatewayLog.debug("DefaultComponentSessionChooser: returned session for domain - " +
                domain + " -> " + retval + " , match : " + match);
        }

        return retval;
    }
}
