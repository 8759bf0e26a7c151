/*
 * Defines a session with a remote server: it sends packets on behalf of endpoints and looks up the
 * endpoint for an address, creating one when asked.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;

public interface RemoteSession  {
    public void send(StreamEndPoint sep, Packet packet) throws StreamException;
    public JID getJID();
    public void setJID(JID jid);
    public StreamDataFactory getDataFactory();
    public void close();
    public StreamEndPoint getEndPoint(JID jid);
    public StreamEndPoint getEndPoint(JID jid, boolean create);
}
