// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.event;

import net.outer_planes.jso.Token;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;

/** A packet received from, or sent to, a stream. */
public class PacketEvent extends java.util.EventObject {
    public static class Type extends Token {
        private Type(String name) { super(name); }
    }

    public static final Type RECEIVED = new Type("received");
    public static final Type SENT = new Type("sent");

    private final Packet data;
    private final Type type;

    public PacketEvent(Stream source, Packet data, Type type) {
        super(source);
        this.data = data;
        this.type = type;
    }

    public Packet getData() { return data; }
    public Type getType() { return type; }
}
