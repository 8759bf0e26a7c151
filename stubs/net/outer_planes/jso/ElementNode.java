// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.StreamText;

/** The generic element; typed elements extend it and keep all their state in attributes and children. */
public class ElementNode implements StreamElement {
    /** Stanza namespaces: a stanza in one of them is written into a stream of another without xmlns. */
    static final Set<String> STANZA_NS = Set.of("jabber:client", "jabber:server", "jabber:component:accept");

    String local, ns, prefix;
    ElementNode parent;
    Map<String, String> attrs = new LinkedHashMap<>();
    Map<String, String> decls = new LinkedHashMap<>();
    List<StreamObject> kids = new ArrayList<>();

    void init(String local, String ns, String prefix) {
        this.local = local;
        this.ns = ns;
        this.prefix = prefix;
    }

    public String getLocalName() { return local; }

    public String getNamespaceURI() { return ns != null ? ns : parent == null ? null : parent.defaultNamespace(); }

    private String defaultNamespace() { return prefix == null ? getNamespaceURI() : parent == null ? null : parent.defaultNamespace(); }

    public NSI getNSI() { return new NSI(local, getNamespaceURI()); }

    public String getAttributeValue(String name) { return attrs.get(name); }

    public void setAttributeValue(String name, String value) {
        if (value == null) attrs.remove(name); else attrs.put(name, value);
    }

    public String getID() { return getAttributeValue("id"); }

    public void setID(String id) { setAttributeValue("id", id); }

    public void addNamespace(String p, String uri) {
        if (p == null || p.isEmpty()) ns = uri; else decls.put(p, uri);
    }

    public void add(StreamObject child) {
        child.detach();
        if (child instanceof ElementNode) ((ElementNode) child).parent = this;
        else ((TextNode) child).parent = this;
        kids.add(child);
    }

    public void remove(StreamObject child) {
        if (child != null && ((child instanceof ElementNode ? ((ElementNode) child).parent : ((TextNode) child).parent) == this))
            child.detach();
    }

    /** Child elements matching local and namespace (null matches anything). */
    private List<StreamElement> find(String l, String n, boolean firstOnly) {
        List<StreamElement> out = new ArrayList<>();
        for (StreamObject o : kids) {
            if (!(o instanceof ElementNode)) continue;
            ElementNode e = (ElementNode) o;
            if ((l == null || l.equals(e.local)) && (n == null || n.equals(e.getNamespaceURI()))) {
                out.add(e);
                if (firstOnly) break;
            }
        }
        return out;
    }

    private static StreamElement first(List<StreamElement> l) { return l.isEmpty() ? null : l.get(0); }

    public List listElements() { return find(null, null, false); }
    public List listElements(String localName) { return find(localName, null, false); }
    public List listElements(NSI n) { return find(n.getLocalName(), n.getNamespaceURI(), false); }
    public StreamElement getFirstElement() { return first(find(null, null, true)); }
    public StreamElement getFirstElement(String localName) { return first(find(localName, null, true)); }
    public StreamElement getFirstElement(NSI n) { return first(find(n.getLocalName(), n.getNamespaceURI(), true)); }
    public StreamElement getFirstElement(String localName, String uri) { return first(find(localName, uri, true)); }
    public void clearElements() { for (StreamElement e : find(null, null, false)) remove(e); }
    public void clearElements(String localName) { for (StreamElement e : find(localName, null, false)) remove(e); }
    public void clearElements(NSI n) { for (StreamElement e : find(n.getLocalName(), n.getNamespaceURI(), false)) remove(e); }

    public List listText() {
        List<StreamText> out = new ArrayList<>();
        for (StreamObject o : kids) if (o instanceof TextNode) out.add((TextNode) o);
        return out;
    }

    public void addText(String text) { if (text != null) add(new TextNode(text)); }

    public void clearText() { for (Object t : listText()) remove((StreamObject) t); }

    public String normalizeText() {
        StringBuilder sb = new StringBuilder();
        for (StreamObject o : kids) if (o instanceof TextNode) sb.append(((TextNode) o).getValue());
        return sb.toString();
    }

    public String normalizeTrimText() { return normalizeText().trim(); }

    public StreamObject copy() { return (StreamObject) clone(); }

    public StreamObject copy(StreamElement newParent) {
        StreamObject c = copy();
        if (newParent != null) newParent.add(c);
        return c;
    }

    /** Deep copy of the same class, without a parent, keeping its namespace. */
    public Object clone() {
        ElementNode c;
        try {
            c = (ElementNode) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
        c.ns = getNamespaceURI();
        c.parent = null;
        c.attrs = new LinkedHashMap<>(attrs);
        c.decls = new LinkedHashMap<>(decls);
        c.kids = new ArrayList<>();
        for (StreamObject o : kids) c.add(o.copy());
        return c;
    }

    /** Removes this element from its parent; it keeps the namespace it had there. */
    public void detach() {
        if (parent == null) return;
        ns = getNamespaceURI();
        for (int i = 0; i < parent.kids.size(); i++) if (parent.kids.get(i) == this) { parent.kids.remove(i); break; }
        parent = null;
    }

    // helpers for the typed elements

    /** The text of the first child element with that local name, or null. */
    protected String childText(String localName) {
        StreamElement e = getFirstElement(localName);
        return e == null ? null : e.normalizeText();
    }

    /** Replaces the children with that local name by one holding text (none when text is null). */
    protected void setChildText(String localName, String text) {
        clearElements(localName);
        if (text != null) addChild(new ElementNode(), localName).addText(text);
    }

    /** Names child after localName in this element's namespace, without appending it. */
    protected <T extends ElementNode> T newChild(T child, String localName) {
        child.init(localName, getNamespaceURI(), null);
        return child;
    }

    /** Names child after localName in this element's namespace, appends it and returns it. */
    protected <T extends ElementNode> T addChild(T child, String localName) {
        add(newChild(child, localName));
        return child;
    }

    /** Adds an empty child with that local name when on, removes such children when off. */
    protected void setFlag(String localName, boolean on) {
        if (!on) clearElements(localName);
        else if (getFirstElement(localName) == null) addChild(new ElementNode(), localName);
    }

    protected JID jidAttribute(String name) {
        String s = getAttributeValue(name);
        return s == null ? null : new JID(s);
    }

    // XML

    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, null, Collections.<String, String>emptyMap());
        return sb.toString();
    }

    /** Writes the XML, given the default namespace and the prefixes already declared around it. */
    void write(StringBuilder sb, String dflt, Map<String, String> scope) {
        String ens = getNamespaceURI();
        String qn = prefix == null ? local : prefix + ":" + local;
        sb.append('<').append(qn);
        if (prefix != null) {
            if (ens != null && !ens.equals(scope.get(prefix)) && !decls.containsKey(prefix)) {
                attr(sb, "xmlns:" + prefix, ens);
                scope = with(scope, prefix, ens);
            }
        } else if (ens != null && !ens.equals(dflt) && !(dflt != null && STANZA_NS.contains(ens) && STANZA_NS.contains(dflt))) {
            attr(sb, "xmlns", ens);
            dflt = ens;
        }
        for (Map.Entry<String, String> d : decls.entrySet()) {
            if (d.getValue().equals(scope.get(d.getKey()))) continue;
            attr(sb, "xmlns:" + d.getKey(), d.getValue());
            scope = with(scope, d.getKey(), d.getValue());
        }
        for (Map.Entry<String, String> a : attrs.entrySet()) attr(sb, a.getKey(), a.getValue());
        if (kids.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (StreamObject o : kids) {
            if (o instanceof ElementNode) ((ElementNode) o).write(sb, dflt, scope);
            else escape(sb, ((TextNode) o).getValue(), false);
        }
        sb.append("</").append(qn).append('>');
    }

    private static Map<String, String> with(Map<String, String> scope, String p, String uri) {
        Map<String, String> m = new HashMap<>(scope);
        m.put(p, uri);
        return m;
    }

    static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"");
        escape(sb, value, true);
        sb.append('"');
    }

    static void escape(StringBuilder sb, String s, boolean attr) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append(attr ? "&quot;" : "\""); break;
            case '\r': sb.append("&#xD;"); break;
            case '\n': sb.append(attr ? "&#xA;" : "\n"); break;
            case '\t': sb.append(attr ? "&#x9;" : "\t"); break;
            default:
                if (c >= 0x20 || c == '\n' || c == '\t') sb.append(c);
            }
        }
    }
}
