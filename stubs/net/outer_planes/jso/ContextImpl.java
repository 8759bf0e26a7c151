// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso;

import java.util.LinkedHashMap;
import java.util.Map;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamContext;

/** The header of one half of a stream; the default namespace is kept under the prefix "". */
public class ContextImpl implements StreamContext {
    private final boolean inbound;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final Map<String, String> namespaces = new LinkedHashMap<>();

    ContextImpl(boolean inbound) { this.inbound = inbound; }

    public boolean isInbound() { return inbound; }
    public synchronized String getAttributeValue(String name) { return attrs.get(name); }

    public synchronized void setAttributeValue(String name, String value) {
        if (value == null) attrs.remove(name); else attrs.put(name, value);
    }

    public JID getTo() { return jid(getAttributeValue("to")); }
    public void setTo(JID to) { setAttributeValue("to", to == null ? null : to.toString()); }
    public JID getFrom() { return jid(getAttributeValue("from")); }
    public void setFrom(JID from) { setAttributeValue("from", from == null ? null : from.toString()); }
    public String getID() { return getAttributeValue("id"); }
    public void setID(String id) { setAttributeValue("id", id); }
    public void setVersion(String version) { setAttributeValue("version", version); }
    public synchronized void addNamespace(String prefix, String uri) { namespaces.put(prefix == null ? "" : prefix, uri); }

    public synchronized void removeNamespace(String prefix, String uri) {
        if (uri == null) namespaces.remove(prefix == null ? "" : prefix);
        else namespaces.remove(prefix == null ? "" : prefix, uri);
    }

    public synchronized String getNamespaceURI(String prefix) { return namespaces.get(prefix == null ? "" : prefix); }

    private static JID jid(String s) { return s == null ? null : new JID(s); }

    public String toString() { return (inbound ? "inbound " : "outbound ") + attrs; }
}
