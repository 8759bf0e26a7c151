package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;

/**
 * In-band bytestreams (http://jabber.org/protocol/ibb). An open starts an XMPPByteStream on the
 * sender's session, so that the byte stream filters see the stream, and goes on to the addressed
 * user; the stream's data blocks and its close go to the stream. Where byte stream filters are
 * configured they pass the data and the close on; without, the packets go on as they came.
 * Nothing is kept for later.
 */
public class IBBHandler extends AbstractHandler {

    public static final String NAMESPACE = "http://jabber.org/protocol/ibb";

    /**
     * The element of a message that names the bytestreams attached to it.
     */
    public static final NSI SUN_ATTACH_NAME = new NSI("attach", "sun:xmpp:attach");

    public static final NSI DATA_NAME = new NSI("data", NAMESPACE);

    /**
     * An iq request of the namespace: open, data or close.
     */
    void processIQ(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) return;
        StreamElement e = (StreamElement) packet.listElements().get(0);
        String sid = e.getAttributeValue("sid");
        XMPPByteStream stream = session.getByteStream(sid);
        if ("open".equals(e.getLocalName())) {
            new XMPPByteStream(session, packet, e).process();
            deliver(session, packet);
        } else if (stream != null && "data".equals(e.getLocalName())) {
            stream.processData(packet, e, this);
            // the filters took the block: the server answers for the recipient
            if (ContentFilters.iterator().hasNext()) session.sendResult(packet);
        } else if (stream != null && "close".equals(e.getLocalName())) {
            session.removeByteStream(sid);
            stream.close(packet);
            if (!ContentFilters.iterator().hasNext()) deliver(session, packet);
        } else {
            deliver(session, packet);
        }
    }

    /**
     * A message with in-band data: a block of an open stream goes to the stream, any other is
     * delivered.
     */
    public void processMessage(StreamEndPoint session, Packet packet, MonitorTransaction transaction) {
        packet.setFrom(session.getJID());
        StreamElement data = packet.getFirstElement(DATA_NAME);
        XMPPByteStream stream = (data == null) ? null : session.getByteStream(data.getAttributeValue("sid"));
        if (stream != null) {
            stream.processData(packet, data, this);
            if (transaction != null) transaction.stop(true);
            return;
        }
        try {
            BaseUser u = getUser(packet.getTo());
            if (u == null) {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", packet.getTo() + " not found", transaction);
                return;
            }
            deliver(session, packet, transaction, null, u);
        } catch (RealmException e) {
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.getMessage(), transaction);
        }
    }

    /**
     * Sends on a data packet that a byte stream filter made, as from the session's user.
     */
    void sendMessage(StreamEndPoint session, Packet packet) {
        packet.setFrom(session.getJID());
        deliver(session, packet);
    }

    /**
     * Sends on the close of a stream that a byte stream filter has passed on.
     */
    void sendIQ(StreamEndPoint session, Packet packet) {
        sendMessage(session, packet);
    }
}
