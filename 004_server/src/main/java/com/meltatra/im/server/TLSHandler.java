package com.meltatra.im.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.tls.StartTLSPacket;

/**
 * Answers a starttls request: proceed, then the TLS handshake on the session's channel (the
 * session restarts its stream once it is done); or, when StartTLS is off for the session or
 * can't start, failure and the end of the stream.
 */
public class TLSHandler extends AbstractHandler {

    public void process(StreamEndPoint ep, Packet packet) {
        ClientSession session = (ClientSession) ep;
        StreamDataFactory sdf = session.getDataFactory();
        if (session.useTLS && packet.getNSI().equals(StartTLSPacket.NAME_STARTTLS)) {
            // proceed goes out in the clear, just before the channel turns to TLS
            Packet proceed = sdf.createPacketNode(StartTLSPacket.NAME_PROCEED);
            if (session.startTLS(ByteBuffer.wrap(proceed.toString().getBytes(StandardCharsets.UTF_8)))) {
                Log.debug("[TLS] Session[" + session.getJID() + "] handshake started");
                return;
            }
        }
        Log.info("[TLS] Session[" + session.getJID() + "] StartTLS refused");
        try {
            session.getStream().send(sdf.createPacketNode(StartTLSPacket.NAME_FAILURE));
        } catch (StreamException e) {
            Log.printStackTrace(e);
        }
        session.close();
    }
}
