package com.meltatra.im.server;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;

/**
 * A user of another network reached through a gateway component: its packets travel on the
 * component's stream.
 */
public class GatewayedEndPoint extends StreamEndPoint {

    private XMPPComponentSession _component;

    public GatewayedEndPoint(XMPPComponentSession component, JID jid) {
        super(jid);
        _component = component;
        setUser(new BaseUser(jid.getNode(), jid.getDomain()));
        getUser().addSession(this);
    }

    /**
     * The user is reachable while the component is.
     */
    public boolean isAvailable() {
        return _component.isAvailable();
    }

    public Presence getPresence() {
        return _component.getPresence();
    }

    public Stream getStream() {
        return _component.getStream();
    }

    /**
     * An iq error answering the request id, for a user behind a gateway: the condition, which
     * carries the host to go to when one is given, and the text.
     */
    static Packet createErrorPacket(StreamDataFactory sdf, String condition, String text, String host,
            JID to, String id) {
        Packet p = sdf.createPacketNode(AbstractHandler.IQ_NAME, InfoQuery.class);
        p.setType(Packet.ERROR);
        p.setID(id);
        p.setTo(to);
        PacketError e = sdf.createPacketError(PacketError.CANCEL, condition);
        if (host != null) e.getFirstElement().addText(host);
        if (text != null) e.setText(text);
        p.add(e);
        return p;
    }
}
