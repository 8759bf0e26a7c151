// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.event;

public interface PacketListener extends java.util.EventListener {
    void packetTransferred(PacketEvent event);
}
