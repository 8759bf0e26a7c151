package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamException;

/**
 * EndPointListener interface
 */
public interface EndPointListener  {

    /*
     * sends a packet to the receiver
     */
    public void send(Packet p) throws StreamException;

    /*
     * sends a packet to the receiver
     */
    public void send(Packet p, MonitorTransaction trans) throws StreamException;


    /*
     * returns the JID of the receiver
     */
    public JID getJID();

    /*
     * Returns true if the listener is available, for instance
     * if it is a stream.
     */
    public boolean isAvailable();

    /*
     * duplicates the packet for sending to the receiving party
     */
    public Packet duplicate(Packet packet);
}
