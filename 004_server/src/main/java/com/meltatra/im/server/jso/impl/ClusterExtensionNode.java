package com.meltatra.im.server.jso.impl;

import org.jabberstudio.jso.NSI;

/**
 * The element by which cluster peers mark their server-to-server streams.
 */
public class ClusterExtensionNode {

    public static final NSI NAME = new NSI("x", "jabber:server:pool");
}
