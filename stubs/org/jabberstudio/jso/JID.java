// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

/** An XMPP address node@domain/resource; node and domain are kept in lower case. */
public final class JID {
    private static final String NODE_BAD = "\"&'/:<>@", DOMAIN_BAD = "\"&'/<>@";
    private final String node, domain, resource;

    public JID(String jid) {
        if (jid == null) throw new JIDFormatException("null JID");
        int slash = jid.indexOf('/');
        String rest = slash < 0 ? jid : jid.substring(0, slash);
        int at = rest.indexOf('@');
        node = check(at < 0 ? null : rest.substring(0, at), NODE_BAD, jid);
        domain = check(at < 0 ? rest : rest.substring(at + 1), DOMAIN_BAD, jid);
        resource = check(slash < 0 ? null : jid.substring(slash + 1), null, jid);
    }

    public JID(String node, String domain, String resource) {
        String s = (node == null ? "" : node + "@") + domain + (resource == null ? "" : "/" + resource);
        this.node = check(node, NODE_BAD, s);
        this.domain = check(domain == null ? "" : domain, DOMAIN_BAD, s);
        this.resource = check(resource, null, s);
    }

    /** Checks one part; bad is null for the resource, which keeps its case and may hold any printable text. */
    private static String check(String part, String bad, String jid) {
        if (part == null) return null;
        if (part.length() == 0 || part.length() > 1023) throw new JIDFormatException("invalid JID: " + jid);
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c < 0x20 || bad != null && (Character.isWhitespace(c) || bad.indexOf(c) >= 0))
                throw new JIDFormatException("invalid JID: " + jid);
        }
        return bad == null ? part : part.toLowerCase();
    }

    public String getNode() { return node; }
    public String getDomain() { return domain; }
    public String getResource() { return resource; }
    public boolean hasNode() { return node != null; }
    public boolean hasResource() { return resource != null; }
    public JID toBareJID() { return resource == null ? this : new JID(node, domain, null); }

    public boolean equals(Object o) { return o instanceof JID && toString().equals(o.toString()); }
    public int hashCode() { return toString().hashCode(); }

    public String toString() {
        return (node == null ? "" : node + "@") + domain + (resource == null ? "" : "/" + resource);
    }
}
