/*
 * Represents a user's resource on another server. Its stream is the home server's stream, and
 * sends are handed to that S2S session. Presence updates add this endpoint to, or remove it from,
 * the remote user's session list.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;

//this class represents a user endpoint reachable through an S2S session
public class RemoteEndPoint extends StreamEndPoint {
    /**
     * Taken from the user's home server by the argument constructors; the no-argument constructor
     * leaves it null.
     */
    private S2SSession s2s;

    public RemoteEndPoint() {
    }

    public RemoteEndPoint(RemoteUser user, JID jid) {
        super(jid);
        s2s = user.getHomeServer();
        setUser(user);
    }

    public RemoteEndPoint(RemoteUser user, String jid) {
        super(jid);
        s2s = user.getHomeServer();
        setUser(user);
    }

    public Stream getStream() {
        return s2s.getStream();
    }

    /**
     * Hands the packet to the home server's session, which opens the stream when needed.
     */
    boolean sendNow(Packet packet) throws StreamException {
        s2s.send(this, packet);
        return true;
    }

    boolean validate(Packet packet) {
        // Stamps this endpoint's address on packets that have no sender, and always accepts them.
        if(packet.getFrom()==null)
            packet.setFrom(getJID());
        return true;
    }

    public void updatePresence(Presence p) throws StreamException {
        // Available presence (a null type) registers this endpoint only if the user has no session
        // for this resource yet, while unavailable presence removes it.
        if(p.getType()== null && !getUser().hasSession(getJID().getResource())) {
            getUser().addSession(this);
        } else if(Presence.UNAVAILABLE.equals(p.getType())) {
            getUser().removeSession(this);
        }
        super.updatePresence(p);
    }

    public void close() {
    }
}
