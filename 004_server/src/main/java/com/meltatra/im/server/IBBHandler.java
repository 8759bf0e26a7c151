package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;

/**
 * In-band bytestreams (http://jabber.org/protocol/ibb) carried in messages: the data is passed
 * on to the addressed user and never kept for later.
 */
public class IBBHandler extends AbstractHandler {

    public static final String NAMESPACE = "http://jabber.org/protocol/ibb";

    /**
     * The element of a message that names the bytestreams attached to it.
     */
    public static final NSI SUN_ATTACH_NAME = new NSI("attach", "sun:xmpp:attach");

    public void processMessage(StreamEndPoint session, Packet packet, MonitorTransaction transaction) {
        try {
            BaseUser u = getUser(packet.getTo());
            if (u == null) {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", packet.getTo() + " not found", transaction);
                return;
            }
            packet.setFrom(session.getJID());
            deliver(session, packet, transaction, null, u);
        } catch (RealmException e) {
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.getMessage(), transaction);
        }
    }
}
