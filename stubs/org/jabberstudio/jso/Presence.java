// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

public interface Presence extends Packet {
    Packet.Type PROBE = new Packet.Type("probe");
    Packet.Type SUBSCRIBE = new Packet.Type("subscribe");
    Packet.Type SUBSCRIBED = new Packet.Type("subscribed");
    Packet.Type UNAVAILABLE = new Packet.Type("unavailable");
    Packet.Type UNSUBSCRIBE = new Packet.Type("unsubscribe");
    Packet.Type UNSUBSCRIBED = new Packet.Type("unsubscribed");
}
