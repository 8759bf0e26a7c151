package com.sun.im.gateway.http;

import org.jabberstudio.jso.event.PacketEvent;

/**
* <code>PacketHandler</code> handles the packets received from the server,
* this interface is very important since the system has
* no knowledge of the packet types, hence the type and
* association handling is delegated to the system specific
* <code>PacketHandler</code>.
*/
public interface PacketHandler {
    // Methods
    /**
    * The method that processes a packet, but does not do any
    * queuing for the packets
    */
    public void handleServerPacket(PacketEvent event, String sid);

}
