// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.jabberstudio.jso.ElementFactory;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamText;

/** The data factory: a registry of element classes by name and by interface, and the XML reader. */
public class DataFactoryImpl implements StreamDataFactory {
    static final String STREAMS = "http://etherx.jabber.org/streams";
    static final String STREAM_ERRORS = "urn:ietf:params:xml:ns:xmpp-streams";
    static final String STANZA_ERRORS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    /** The prefix given to new elements of these namespaces. */
    private static final Map<String, String> PREFIXES = Map.of(STREAMS, "stream", "jabber:server:dialback", "db");
    private static final XMLInputFactory XIF = XMLInputFactory.newFactory();
    static {
        XIF.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XIF.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XIF.setProperty(XMLInputFactory.IS_COALESCING, true);
    }

    private final Map<NSI, Class<?>> byName = new ConcurrentHashMap<>();
    private final Map<Class<?>, Class<?>> byInterface = new ConcurrentHashMap<>();

    public DataFactoryImpl() { registerElementFactory(new Nodes()); }

    public synchronized void registerElementFactory(ElementFactory f) {
        for (Map.Entry<NSI, Class<?>> e : f.getElementClasses().entrySet()) {
            byName.put(e.getKey(), e.getValue());
            for (Class<?> i : e.getValue().getInterfaces()) byInterface.putIfAbsent(i, e.getValue());
        }
    }

    /**
     * Makes an element: of the given class when it is concrete; else of the class registered for
     * the name (a stanza namespace falls back to the name without namespace) when it fits; else of
     * the class registered for the interface; else generic. A packet is always a Packet.
     */
    ElementNode create(String local, String ns, Class<?> type, boolean packet) {
        Class<?> c = null;
        if (type != null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) c = type;
        if (c == null) {
            Class<?> r = byName.get(new NSI(local, ns));
            if (r == null && (ns == null || ElementNode.STANZA_NS.contains(ns))) r = byName.get(new NSI(local, null));
            if (r != null && (type == null || type.isAssignableFrom(r)) && (!packet || Packet.class.isAssignableFrom(r))) c = r;
        }
        if (c == null && type != null) c = byInterface.get(type);
        if (c == null) c = packet ? PacketNode.class : ElementNode.class;
        try {
            ElementNode e = (ElementNode) c.getDeclaredConstructor().newInstance();
            e.init(local, ns, ns == null ? null : PREFIXES.get(ns));
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot make " + c, ex);
        }
    }

    public Packet createPacketNode(NSI name) { return createPacketNode(name, null); }
    public Packet createPacketNode(NSI name, Class type) { return (Packet) create(name.getLocalName(), name.getNamespaceURI(), type, true); }
    public StreamElement createElementNode(NSI name) { return createElementNode(name, null); }
    public StreamElement createElementNode(NSI name, Class type) { return create(name.getLocalName(), name.getNamespaceURI(), type, false); }
    public StreamElement createExtensionNode(NSI name) { return createElementNode(name, null); }
    public StreamElement createExtensionNode(NSI name, Class type) { return createElementNode(name, type); }
    public StreamText createText(String text) { return new TextNode(text); }

    public StreamError createStreamError(String condition) { return createStreamError(condition, null); }

    public StreamError createStreamError(String condition, String text) {
        StreamError e = (StreamError) create("error", STREAMS, StreamError.class, true);
        StreamElement cond = create(condition, STREAM_ERRORS, null, false);
        e.add(cond);
        if (text != null && condition.equals("see-other-host")) cond.addText(text);
        else if (text != null) {
            StreamElement t = create("text", STREAM_ERRORS, null, false);
            t.addText(text);
            e.add(t);
        }
        return e;
    }

    public PacketError createPacketError(PacketError.Type type, String condition) {
        PacketError e = (PacketError) create("error", null, PacketError.class, false);
        e.setAttributeValue("type", type.toString());
        e.add(create(condition, STANZA_ERRORS, null, false));
        return e;
    }

    public StreamElement importElement(String xml) {
        try {
            List<ElementNode> l = parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false, false);
            if (l.isEmpty()) throw new IllegalArgumentException("no element in: " + xml);
            return l.get(0);
        } catch (XMLStreamException e) {
            throw new IllegalArgumentException("not well-formed XML: " + e.getMessage(), e);
        }
    }

    public StreamElement importElement(org.w3c.dom.Node node) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return importElement(w.toString());
        } catch (javax.xml.transform.TransformerException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads typed elements from UTF-8 XML. With wrapped, the root is only a holder of namespace
     * declarations and its children are returned; with packets, those are made as packets.
     */
    List<ElementNode> parse(InputStream in, boolean wrapped, boolean packets) throws XMLStreamException {
        XMLStreamReader r = reader(in);
        List<ElementNode> out = new ArrayList<>();
        Deque<ElementNode> stack = new ArrayDeque<>();
        int skip = wrapped ? 1 : 0, depth = 0;
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                if (depth++ < skip) continue;
                ElementNode e = create(r.getLocalName(), blank(r.getNamespaceURI()), null, packets && stack.isEmpty());
                e.prefix = blank(r.getPrefix());
                for (int i = 0; i < r.getNamespaceCount(); i++) {
                    String p = blank(r.getNamespacePrefix(i));
                    if (p != null) e.decls.put(p, r.getNamespaceURI(i));
                }
                for (int i = 0; i < r.getAttributeCount(); i++) {
                    String p = blank(r.getAttributePrefix(i)), n = r.getAttributeLocalName(i);
                    e.attrs.put(p == null ? n : p + ":" + n, r.getAttributeValue(i));
                    if (p != null && !p.equals("xml")) e.decls.putIfAbsent(p, r.getAttributeNamespace(i));
                }
                if (stack.isEmpty()) out.add(e); else stack.peek().add(e);
                stack.push(e);
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                if (depth-- > skip) stack.pop();
            } else if ((ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA || ev == XMLStreamConstants.SPACE)
                       && !stack.isEmpty()) {
                stack.peek().addText(r.getText());
            }
        }
        r.close();
        return out;
    }

    static XMLStreamReader reader(InputStream in) throws XMLStreamException {
        synchronized (XIF) {
            return XIF.createXMLStreamReader(in, "UTF-8");
        }
    }

    static String blank(String s) { return s == null || s.isEmpty() ? null : s; }
}
