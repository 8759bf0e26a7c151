package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;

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
}
