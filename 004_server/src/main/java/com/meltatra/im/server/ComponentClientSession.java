package com.meltatra.im.server;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;

/**
 * The session of a user who reaches the server through a component, such as the HTTP-binding
 * gateway, instead of a stream of its own. The component names the session by the
 * authSessionId attribute of the packets it relays; the user logs in (SASL or jabber:iq:auth)
 * and is then served as any client. What is sent to the session goes on the component's stream
 * with the same attribute.
 */
class ComponentClientSession extends ClientSession {

    private final XMPPComponentSession component;
    private final String authSessionId;

    ComponentClientSession(XMPPComponentSession component, String authSessionId) throws StreamException {
        this.component = component;
        this.authSessionId = authSessionId;
    }

    public Stream getStream() {
        return component.getStream();
    }

    public boolean sendNow(Packet packet) throws StreamException {
        Packet p = (Packet) packet.copy();
        p.setAttributeValue(ComponentPacketDispatcher.AUTHENTICATION_SESSION_ID_ATTRIBUTE, authSessionId);
        return super.sendNow(p);
    }

    /**
     * The component's stream is not restarted after SASL: the component answers its user's
     * restart.
     */
    public void resetSession() {
    }

    public void sendStreamError(String condition, String text, String host) {
        try {
            sendNow(getDataFactory().createStreamError(condition, (host != null) ? host : text));
        } catch (StreamException e) {
            Log.info("Session[" + getJID() + "] cannot send stream error " + condition + ": " + e);
        }
    }

    /**
     * Ends the session, not the component's stream: the user goes offline.
     */
    public void close() {
        component.removeClientSession(authSessionId);
        Presence p = getPresence();
        if (user != null && p != null && !Presence.UNAVAILABLE.equals(p.getType())) {
            rq.handle(this, getUnavailablePresence());
        }
        synchronized (this) {
            if (user != null) {
                user.removeSession(this);
                user = null;
            }
        }
    }
}
