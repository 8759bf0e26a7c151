// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

public interface Message extends Packet {
    Packet.Type CHAT = new Packet.Type("chat");
    Packet.Type GROUPCHAT = new Packet.Type("groupchat");
    Packet.Type NORMAL = new Packet.Type("normal");
}
