// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

import java.util.List;
import net.outer_planes.jso.Token;
import org.jabberstudio.jso.dialback.DialbackResult;

/** A top-level element of a stream (stanza). */
public interface Packet extends StreamElement {
    class Type extends Token {
        protected Type(String name) { super(name); }

        /** The shared constant for a wire value; an unknown value gives a new Type; null gives null. */
        public static Type valueOf(String s) {
            if (s == null) return null;
            Type t = pick(s, ERROR, InfoQuery.GET, InfoQuery.SET, InfoQuery.RESULT, Presence.PROBE, Presence.SUBSCRIBE,
                          Presence.SUBSCRIBED, Presence.UNAVAILABLE, Presence.UNSUBSCRIBE, Presence.UNSUBSCRIBED,
                          Message.CHAT, Message.GROUPCHAT, Message.NORMAL, DialbackResult.VALID, DialbackResult.INVALID);
            return t != null ? t : new Type(s);
        }
    }

    Type ERROR = new Type("error");

    JID getTo();
    void setTo(JID to);
    JID getFrom();
    void setFrom(JID from);
    /** The type attribute, or null when absent. */
    Type getType();
    void setType(Type type);
    /** The first child element in the namespace, or null. */
    StreamElement getExtension(String namespaceURI);
    List listExtensions();
    List listExtensions(String namespaceURI);
    void addExtension(StreamElement extension);
}
