package com.sun.im.gateway.http;

import java.util.List;

/**
 * Picks the server link a new session of a domain uses.
 */
public interface ComponentSessionChooser {

    /**
     * One of the connected sessions that serve the domain, or null.
     */
    public ComponentSession chooseSession(List sessions, String domain);
}
