package com.sun.im.service.xmpp;

import com.sun.im.service.util.StringUtility;

import org.jabberstudio.jso.JID;

/**
 * Reads the parts of a JID back into the names they carry: a node or resource holds the
 * characters a JID may not hold in their escaped form (see StringUtility.quoteSpecialCharacters).
 */
public final class JIDUtil {

    private JIDUtil() {
    }

    /**
     * The JID as text, with its node unescaped: "a\40b@example.com" gives "a@b@example.com".
     */
    public static String decodedJID(JID jid) {
        if (jid == null) return null;
        String node = jid.getNode();
        String resource = jid.getResource();
        StringBuffer b = new StringBuffer();
        if (node != null && node.length() > 0) {
            b.append(StringUtility.unquoteSpecialCharacters(node)).append('@');
        }
        b.append(jid.getDomain());
        if (resource != null && resource.length() > 0) {
            b.append('/').append(resource);
        }
        return b.toString();
    }

    /**
     * The resource of the JID, unescaped, or null when it has none. A group is addressed as
     * domain/<escaped group DN>.
     */
    public static String decodedResource(JID jid) {
        if (jid == null) return null;
        String resource = jid.getResource();
        if (resource == null || resource.length() == 0) return null;
        return StringUtility.unquoteSpecialCharacters(resource);
    }
}
