// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesEvent;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.StreamSource;
import org.jabberstudio.jso.util.IdentityGenerator;

/**
 * An XML stream. Input is framed here (the bytes of each complete top-level element are found
 * without parsing), then each element is parsed by the JDK's StAX reader inside a holder element
 * that carries the peer header's namespace declarations. Reading (process, openInbound, the wait
 * in close) is serialized on a read lock; writing on this object.
 */
public class StreamImpl implements Stream {
    private static final int MAX_PENDING = 16 << 20;
    private final DataFactoryImpl factory;
    private final ContextImpl in = new ContextImpl(true), out = new ContextImpl(false);
    private final Object readLock = new Object(), statusLock = new Object();
    private final List<PacketListener> packetListeners = new CopyOnWriteArrayList<>();
    private final List<StreamStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<StreamFeaturesListener> featuresListeners = new CopyOnWriteArrayList<>();
    private final IdentityGenerator ids = new IdentityGenerator();
    private volatile Status inStatus = DISCONNECTED, outStatus = DISCONNECTED;
    private volatile StreamSource source;
    private String outRoot, autoId;
    // input not consumed yet: buf[start, end)
    private byte[] buf = new byte[8192];
    private int start, end;
    private boolean headerRead;
    private byte[] wrapOpen, wrapClose;

    public StreamImpl(String ns, DataFactoryImpl factory) {
        this.factory = factory;
        out.addNamespace(null, ns);
        out.addNamespace("stream", DataFactoryImpl.STREAMS);
    }

    public StreamDataFactory getDataFactory() { return factory; }
    public StreamContext getInboundContext() { return in; }
    public StreamContext getOutboundContext() { return out; }
    public Status getInboundStatus() { return inStatus; }
    public Status getOutboundStatus() { return outStatus; }

    public void connect(StreamSource src) throws StreamException {
        if (src == null) throw new StreamException("no stream source");
        synchronized (readLock) {
            source = src;
            start = end = 0;
            headerRead = false;
        }
        setStatus(true, CONNECTED);
        setStatus(false, CONNECTED);
    }

    public void open() throws StreamException { open(30000); }

    public void open(long timeoutMillis) throws StreamException {
        openOutbound();
        openInbound(timeoutMillis);
    }

    public void openOutbound() throws StreamException {
        synchronized (this) {
            if (source == null || !outStatus.isConnected()) throw new StreamException("outbound stream is " + outStatus);
            if (inStatus == OPENED && (out.getID() == null || out.getID().equals(autoId))) out.setID(autoId = ids.generate(""));
            StringBuilder sb = new StringBuilder("<?xml version='1.0'?>");
            synchronized (out) {
                String root = null;
                for (Map.Entry<String, String> e : out.namespaces.entrySet())
                    if (!e.getKey().isEmpty() && DataFactoryImpl.STREAMS.equals(e.getValue())) root = e.getKey();
                if (root == null) out.namespaces.put(root = "stream", DataFactoryImpl.STREAMS);
                outRoot = root + ":stream";
                sb.append('<').append(outRoot);
                for (Map.Entry<String, String> e : out.namespaces.entrySet())
                    ElementNode.attr(sb, e.getKey().isEmpty() ? "xmlns" : "xmlns:" + e.getKey(), e.getValue());
                for (Map.Entry<String, String> e : out.attrs.entrySet()) ElementNode.attr(sb, e.getKey(), e.getValue());
            }
            write(sb.append('>').toString());
        }
        setStatus(false, OPENED);
    }

    public void openInbound(long timeoutMillis) throws StreamException {
        synchronized (readLock) {
            if (source == null || !inStatus.isConnected()) throw new StreamException("inbound stream is " + inStatus);
            headerRead = false;
            long deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
            while (!readHeader()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new StreamException("no stream header within " + timeoutMillis + " ms");
                int n = fill(Math.min(left, 100));
                if (n < 0) {
                    disconnect();
                    throw new StreamException("connection closed before the stream header");
                }
                if (n == 0) pause();
            }
        }
        setStatus(true, OPENED);
    }

    public void process() throws StreamException {
        synchronized (readLock) {
            while (headerRead && inStatus == OPENED) {
                if (step()) continue;
                int n = fill(0);
                if (n > 0) continue;
                if (n < 0) disconnect();
                return;
            }
        }
    }

    public void send(StreamElement e) throws StreamException {
        synchronized (this) {
            if (outStatus == CONNECTED) openOutbound();
            if (outStatus != OPENED) throw new StreamException("outbound stream is " + outStatus);
            if (e instanceof ElementNode) {
                Map<String, String> scope;
                synchronized (out) {
                    scope = new HashMap<>(out.namespaces);
                }
                StringBuilder sb = new StringBuilder();
                ((ElementNode) e).write(sb, scope.remove(""), scope);
                write(sb.toString());
            } else {
                write(e.toString());
            }
        }
        if (e instanceof Packet) deliver((Packet) e, PacketEvent.SENT);
    }

    public void close() throws StreamException { close(0); }

    public void closeOutbound() throws StreamException { close(0); }

    public void close(long timeoutMillis) throws StreamException {
        boolean wasOpen;
        synchronized (this) {
            wasOpen = outStatus == OPENED;
            if (wasOpen) write("</" + outRoot + ">");
        }
        if (wasOpen) setStatus(false, CLOSED);
        if (timeoutMillis <= 0) return;
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (readLock) {
            while (headerRead && inStatus == OPENED && System.currentTimeMillis() < deadline) {
                if (step()) continue;
                int n = fill(Math.min(100, Math.max(1, deadline - System.currentTimeMillis())));
                if (n < 0) {
                    disconnect();
                    return;
                }
                if (n == 0) pause();
            }
        }
    }

    public void disconnect() throws StreamException {
        StreamSource s = source;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // the transport is gone either way
            }
        }
        setStatus(true, DISCONNECTED);
        setStatus(false, DISCONNECTED);
    }

    public void drop() {
        try {
            disconnect();
        } catch (StreamException ignored) {
            // drop() reports nothing
        }
    }

    public void dropInbound(boolean notify) { drop(true, notify); }

    public void dropOutbound(boolean notify) { drop(false, notify); }

    private void drop(boolean inbound, boolean notify) {
        if (notify) setStatus(inbound, DISCONNECTED);
        else synchronized (statusLock) {
            if (inbound) inStatus = DISCONNECTED; else outStatus = DISCONNECTED;
        }
        if (inStatus == DISCONNECTED && outStatus == DISCONNECTED) drop();
    }

    public void addPacketListener(PacketListener l) { packetListeners.add(l); }
    public void removePacketListener(PacketListener l) { packetListeners.remove(l); }
    public void addStreamStatusListener(StreamStatusListener l) { statusListeners.add(l); }
    public void removeStreamStatusListener(StreamStatusListener l) { statusListeners.remove(l); }
    public void addStreamFeaturesListener(StreamFeaturesListener l) { featuresListeners.add(l); }
    public void removeStreamFeaturesListener(StreamFeaturesListener l) { featuresListeners.remove(l); }

    // events

    private void setStatus(boolean inbound, Status next) {
        Status prev;
        synchronized (statusLock) {
            prev = inbound ? inStatus : outStatus;
            if (prev == next) return;
            if (inbound) inStatus = next; else outStatus = next;
        }
        StreamStatusEvent ev = new StreamStatusEvent(this, inbound ? in : out, prev, next);
        for (StreamStatusListener l : statusListeners) {
            try {
                l.statusChanged(ev);
            } catch (RuntimeException x) {
                x.printStackTrace();
            }
        }
    }

    private void deliver(Packet p, PacketEvent.Type type) {
        PacketEvent ev = new PacketEvent(this, p, type);
        for (PacketListener l : packetListeners) {
            try {
                l.packetTransferred(ev);
            } catch (RuntimeException x) {
                x.printStackTrace();
            }
        }
        if (p instanceof StreamFeatureset && type == PacketEvent.RECEIVED) {
            StreamFeaturesEvent fe = new StreamFeaturesEvent(this, (StreamFeatureset) p, type);
            for (StreamFeaturesListener l : featuresListeners) l.featuresReported(fe);
        }
    }

    // output

    private void write(String s) throws StreamException {
        StreamSource src = source;
        if (src == null) throw new StreamException("not connected");
        try {
            src.write(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new StreamException("write failed: " + e.getMessage(), e);
        }
    }

    // input (called with the read lock held)

    /** Reads what is waiting (waiting at most waitMillis); the count, 0, or -1 at end of input. */
    private int fill(long waitMillis) throws StreamException {
        if (start > 0) {
            System.arraycopy(buf, start, buf, 0, end - start);
            end -= start;
            start = 0;
        }
        if (end == buf.length) {
            if (buf.length >= MAX_PENDING) throw new StreamException("element larger than " + MAX_PENDING + " bytes");
            buf = Arrays.copyOf(buf, buf.length * 2);
        }
        try {
            int n = source.read(ByteBuffer.wrap(buf, end, buf.length - end), waitMillis);
            if (n > 0) end += n;
            return n;
        } catch (IOException e) {
            if (!inStatus.isConnected()) return -1;
            disconnect();
            throw new StreamException("read failed: " + e.getMessage(), e);
        }
    }

    private static void pause() throws StreamException {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StreamException("interrupted");
        }
    }

    /** Skips whitespace (and a byte order mark); the position of the next byte, which must be '<'. */
    private int skipSpace() throws StreamException {
        int p = start;
        if (end - p >= 3 && buf[p] == (byte) 0xEF && buf[p + 1] == (byte) 0xBB && buf[p + 2] == (byte) 0xBF) p += 3;
        while (p < end && (buf[p] == ' ' || buf[p] == '\t' || buf[p] == '\r' || buf[p] == '\n')) p++;
        start = p;
        if (p < end && buf[p] != '<') throw new StreamException("not well-formed: text outside the elements");
        return p;
    }

    /** Finds the peer's stream header; false when more input is needed. */
    private boolean readHeader() throws StreamException {
        while (true) {
            int p = skipSpace();
            if (p >= end) return false;
            int q = skipMarkup(p);
            if (q == -2) return false;
            if (q >= 0) {
                start = q;
                continue;
            }
            q = tagEnd(p);
            if (q < 0) return false;
            String tag = new String(buf, p, q + 1 - p, StandardCharsets.UTF_8);
            String qname = tag.substring(1).split("[\\s/>]", 2)[0];
            String doc = tag.endsWith("/>") ? tag : tag + "</" + qname + ">";
            try {
                XMLStreamReader r = DataFactoryImpl.reader(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
                r.nextTag();
                synchronized (in) {
                    in.attrs.clear();
                    in.namespaces.clear();
                    for (int i = 0; i < r.getNamespaceCount(); i++) {
                        String pre = DataFactoryImpl.blank(r.getNamespacePrefix(i));
                        in.namespaces.put(pre == null ? "" : pre, r.getNamespaceURI(i));
                    }
                    for (int i = 0; i < r.getAttributeCount(); i++) {
                        String pre = DataFactoryImpl.blank(r.getAttributePrefix(i)), n = r.getAttributeLocalName(i);
                        in.attrs.put(pre == null ? n : pre + ":" + n, r.getAttributeValue(i));
                    }
                    StringBuilder w = new StringBuilder("<w");
                    for (Map.Entry<String, String> e : in.namespaces.entrySet())
                        ElementNode.attr(w, e.getKey().isEmpty() ? "xmlns" : "xmlns:" + e.getKey(), e.getValue());
                    wrapOpen = w.append('>').toString().getBytes(StandardCharsets.UTF_8);
                    wrapClose = "</w>".getBytes(StandardCharsets.UTF_8);
                }
            } catch (XMLStreamException e) {
                throw new StreamException("bad stream header: " + tag, e);
            }
            start = q + 1;
            headerRead = true;
            return true;
        }
    }

    /** Handles one item of input after the header (an element, a comment, the closing tag); false when more input is needed. */
    private boolean step() throws StreamException {
        int p = skipSpace();
        if (p >= end) return false;
        int q = skipMarkup(p);
        if (q == -2) return false;
        if (q >= 0) {
            start = q;
            return true;
        }
        if (buf[p + 1] == '/') {
            q = tagEnd(p);
            if (q < 0) return false;
            start = q + 1;
            setStatus(true, CLOSED);
            return true;
        }
        q = scanElement(p);
        if (q < 0) return false;
        start = q;
        byte[] doc = new byte[wrapOpen.length + q - p + wrapClose.length];
        System.arraycopy(wrapOpen, 0, doc, 0, wrapOpen.length);
        System.arraycopy(buf, p, doc, wrapOpen.length, q - p);
        System.arraycopy(wrapClose, 0, doc, doc.length - wrapClose.length, wrapClose.length);
        Packet packet;
        try {
            packet = (Packet) factory.parse(new ByteArrayInputStream(doc), true, true).get(0);
        } catch (XMLStreamException e) {
            throw new StreamException("not well-formed: " + new String(buf, p, q - p, StandardCharsets.UTF_8), e);
        }
        deliver(packet, PacketEvent.RECEIVED);
        return true;
    }

    /** At '<' in p: the end of the comment, PI or CDATA there; -1 when it is a tag; -2 when more input is needed. */
    private int skipMarkup(int p) throws StreamException {
        if (p + 1 >= end) return -2;
        if (buf[p + 1] == '?') return after("?>", p + 2);
        if (buf[p + 1] != '!') return -1;
        if (startsWith(p, "<!--")) return after("-->", p + 4);
        if (startsWith(p, "<![CDATA[")) return after("]]>", p + 9);
        if (end - p < 9) return -2;
        throw new StreamException("not allowed in XMPP: DTD or other markup");
    }

    /** The end of the element starting with the tag at p, or -1 when it is not complete yet. */
    private int scanElement(int p) throws StreamException {
        int depth = 0;
        while (true) {
            while (p < end && buf[p] != '<') p++;
            int q = skipMarkup(p);
            if (q == -2) return -1;
            if (q >= 0) {
                p = q;
                continue;
            }
            q = tagEnd(p);
            if (q < 0) return -1;
            if (buf[p + 1] == '/') depth--;
            else if (buf[q - 1] != '/') depth++;
            p = q + 1;
            if (depth == 0) return p;
        }
    }

    /** The '>' ending the tag at p (outside quoted values), or -1. */
    private int tagEnd(int p) {
        byte quote = 0;
        for (int i = p + 1; i < end; i++) {
            byte b = buf[i];
            if (quote != 0) {
                if (b == quote) quote = 0;
            } else if (b == '"' || b == '\'') {
                quote = b;
            } else if (b == '>') {
                return i;
            }
        }
        return -1;
    }

    private boolean startsWith(int p, String s) {
        if (end - p < s.length()) return false;
        for (int i = 0; i < s.length(); i++) if (buf[p + i] != s.charAt(i)) return false;
        return true;
    }

    /** The index after the first s at or after p, or -2. */
    private int after(String s, int p) {
        for (int i = p; i <= end - s.length(); i++) if (startsWith(i, s)) return i + s.length();
        return -2;
    }
}
