package com.meltatra.im.server;

import org.jabberstudio.jso.StreamContext;

/**
 * Server dialback (jabber:server:dialback) on an outgoing server stream.
 */
public class XMPPDialback {

    public static final String NAMESPACE = "jabber:server:dialback";

    /**
     * Whether the peer's stream header declares dialback under the prefix db.
     */
    static boolean dialbackNamespacePresent(StreamContext ctx) {
        return NAMESPACE.equals(ctx.getNamespaceURI("db"));
    }
}
