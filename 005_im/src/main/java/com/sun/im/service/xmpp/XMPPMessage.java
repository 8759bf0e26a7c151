package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * An XMPP message stanza read as a collaboration message. Each body is a part (a subject without
 * a body reads as one empty part); the subject and the thread are headers, and so are the named
 * properties of the stanza's properties extension, among them the content type of the parts
 * (text/plain when absent). A part of bytes (set from
 * a stream without an encoding) holds them in base64, with the properties content-type.N and
 * content-encoding.N (base64), N its place among the bodies from 0. Changes are made in the
 * stanza itself.
 */
public class XMPPMessage implements Message {

    private static final NSI BODY = new NSI("body", null);
    private static final NSI EXPIRE = new NSI("x", "jabber:x:expire");
    private static final NSI PROPERTIES = new NSI("x", "sun:xmpp:properties");
    static final String CONTENT_TYPE = "content-type";
    static final String CONTENT_ENCODING = "content-encoding";
    static final String BASE64 = "base64";

    private final StreamDataFactory _sdf;
    private final org.jabberstudio.jso.Message _packet;
    private final List _parts = new ArrayList();

    public XMPPMessage(StreamDataFactory sdf, org.jabberstudio.jso.Message packet) {
        _sdf = sdf;
        _packet = packet;
        for (Iterator i = packet.listElements("body").iterator(); i.hasNext();) {
            Part p = new Part((StreamElement) i.next());
            p._index = _parts.size();
            if (BASE64.equals(getHeader(CONTENT_ENCODING + "." + p._index))) {
                p._type = getHeader(CONTENT_TYPE + "." + p._index);
            }
            _parts.add(p);
        }
        // a subject alone (a room's new subject) reads as a message of one empty part
        if (_parts.isEmpty() && packet.getFirstElement("subject") != null) _parts.add(new Part(sdf.createElementNode(BODY)));
    }

    public String getMessageId() {
        return _packet.getID();
    }

    public String getOriginator() {
        JID from = _packet.getFrom();
        return (from == null) ? null : from.toString();
    }

    public String[] getRecipients() {
        JID to = _packet.getTo();
        return (to == null) ? new String[0] : new String[] {to.toString()};
    }

    /**
     * "subject" and "thread" are the text of those children; any other name a property.
     */
    public String getHeader(String name) {
        if (name.equals("subject") || name.equals("thread")) {
            StreamElement e = _packet.getFirstElement(name);
            return (e == null) ? null : e.normalizeText();
        }
        StreamElement p = property(name);
        StreamElement v = (p == null) ? null : p.getFirstElement("value");
        return (v == null) ? null : v.normalizeText();
    }

    /** The property element of that name, or null. */
    private StreamElement property(String name) {
        StreamElement x = _packet.getFirstElement(PROPERTIES);
        if (x == null) return null;
        for (Iterator i = x.listElements("property").iterator(); i.hasNext();) {
            StreamElement p = (StreamElement) i.next();
            if (name.equals(p.getAttributeValue("name"))) return p;
        }
        return null;
    }

    public void setHeader(String name, String value) {
        if (name.equals("subject") || name.equals("thread")) {
            _packet.clearElements(name);
            if (value != null) {
                StreamElement e = _sdf.createElementNode(new NSI(name, null));
                e.addText(value);
                _packet.add(e);
            }
        } else {
            StreamElement p = property(name);
            if (p != null) p.detach();
            if (value == null) return;
            StreamElement x = _packet.getFirstElement(PROPERTIES);
            if (x == null) {
                x = _sdf.createElementNode(PROPERTIES);
                _packet.add(x);
            }
            p = _sdf.createElementNode(new NSI("property", null));
            p.setAttributeValue("name", name);
            StreamElement v = _sdf.createElementNode(new NSI("value", null));
            v.addText(value);
            p.add(v);
            x.add(p);
        }
    }

    /**
     * Expiry in seconds from now (jabber:x:expire).
     */
    public void setExpirationDate(Date date) {
        _packet.clearElements(EXPIRE);
        long s = Math.max(0, (date.getTime() - System.currentTimeMillis()) / 1000);
        StreamElement x = _sdf.createElementNode(EXPIRE);
        x.setAttributeValue("seconds", Long.toString(s));
        _packet.add(x);
    }

    public String getContentType() {
        String type = getHeader(CONTENT_TYPE);
        return (type == null) ? "text/plain" : type;
    }

    /** The stanza itself. */
    org.jabberstudio.jso.Message getPacket() {
        return _packet;
    }

    /**
     * The text of the first part, or null.
     */
    public String getContent() throws CollaborationException {
        return _parts.isEmpty() ? null : ((Part) _parts.get(0)).getContent();
    }

    public MessagePart[] getParts() {
        return (MessagePart[]) _parts.toArray(new MessagePart[_parts.size()]);
    }

    public ReadOnlyMessagePart[] getReadOnlyParts() {
        return getParts();
    }

    public MessagePart newPart() {
        return new Part(_sdf.createElementNode(BODY));
    }

    public void addPart(MessagePart part) throws CollaborationException {
        if (!(part instanceof Part)) throw new CollaborationException("not a part of an XMPP message");
        Part p = (Part) part;
        _packet.add(p._body);
        p._index = _parts.size();
        _parts.add(p);
        p.describe();
    }

    /** A body element; its content type is the message's, unless it holds bytes. */
    private class Part implements MessagePart {
        private final StreamElement _body;
        /** its place among the bodies once added, else -1 */
        int _index = -1;
        /** the content type of the bytes it holds in base64; null for text */
        String _type;

        Part(StreamElement body) {
            _body = body;
        }

        /** Writes the part's own content type and encoding in the properties, once it is added. */
        void describe() {
            if (_index < 0) return;
            setHeader(CONTENT_TYPE + "." + _index, _type);
            setHeader(CONTENT_ENCODING + "." + _index, (_type == null) ? null : BASE64);
        }

        public String getContentType() {
            return (_type != null) ? _type : XMPPMessage.this.getContentType();
        }

        public String getContentName() {
            return null;
        }

        public String getContent() {
            return _body.normalizeText();
        }

        /** The text when the part is of that content type (text/html, say); else null. */
        public String getContent(String encoding) {
            return getContentType().equalsIgnoreCase(encoding) ? getContent() : null;
        }

        /** The bytes of the part, or the text in UTF-8. */
        public InputStream getInputStream() {
            try {
                if (_type != null) return new ByteArrayInputStream(Base64.getMimeDecoder().decode(getContent()));
                return new ByteArrayInputStream(getContent().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * A content type given becomes the message's.
         */
        public void setContent(String content, String contentType) {
            _body.clearText();
            if (content != null) _body.addText(content);
            if (contentType != null) setHeader(CONTENT_TYPE, contentType);
            if (_type != null) {
                _type = null;
                describe();
            }
        }

        /**
         * Reads the text in the encoding; without one, the bytes, whose content type is found
         * from them (application/octet-stream when it can't be).
         */
        public void setContent(InputStream in, String encoding) throws CollaborationException {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
                if (encoding != null) {
                    setContent(b.toString(encoding), null);
                    return;
                }
                String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b.toByteArray()));
                setContent(Base64.getEncoder().encodeToString(b.toByteArray()), null);
                _type = (type != null) ? type : "application/octet-stream";
                describe();
            } catch (IOException e) {
                throw new CollaborationException(e.toString());
            }
        }

        public void clearContent() {
            _body.clearText();
        }
    }
}
