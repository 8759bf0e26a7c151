package com.meltatra.im.server;

import com.sun.im.service.util.StringUtility;

import org.jabberstudio.jso.NSI;

/**
 * News channels (publish-subscribe nodes). A node is the channel whose JID is the node name,
 * escaped as a JID local part, at the domain.
 */
public class NewsHandler extends AbstractHandler {

    public static final String NAMESPACE = "http://jabber.org/protocol/pubsub";

    public static final NSI NSI_PUBSUB = new NSI("pubsub", NAMESPACE);

    /**
     * The channel address of a node: "a b" in example.com gives "a\20b@example.com".
     */
    public static String encode(String node, String domain) {
        return StringUtility.quoteSpecialCharacters(node) + "@" + domain;
    }

    /**
     * The node name of a channel address.
     */
    public static String decode(String address) {
        return StringUtility.unquoteSpecialCharacters(StringUtility.getLocalPartFromAddress(address));
    }

    /**
     * The loaded channel with that address, or null.
     */
    NewsChannel getNewsChannel(StreamEndPoint session, String address) {
        return Settings.getSettings().getNewsChannel(address);
    }
}
