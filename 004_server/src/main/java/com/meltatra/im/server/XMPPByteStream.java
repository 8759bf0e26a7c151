/*
 * Represents one byte stream inside an XMPP session, keyed by the sid attribute of the element
 * that opened it. Building the object registers it with the session under that sid. process tells
 * every filter in ContentFilters that the stream opened, with the full sender and recipient JIDs.
 * processData hands each data element to a new XMPPByteStreamBlock. close records the closing
 * packet and tells every filter the stream closed. abort closes with no packet and also
 * unregisters the stream from the session.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ByteStream;
import com.sun.im.provider.ByteStreamFilter;

import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

public class XMPPByteStream implements ByteStream
{
    StreamElement _data;
    Packet _packet;
    StreamEndPoint _session;
    Iterator _filterItr;
    
    String _sid;
    Packet _closePacket;
    
    public XMPPByteStream(StreamEndPoint session, Packet packet, StreamElement openElement)
    {
        _packet = packet;
        _session = session;
        _data = openElement;
        _sid = _data.getAttributeValue("sid");
        // Registration happens here, so the session can route data by sid before process has told
        // any filter about the stream.
        _session.addByteStream(_sid, this);
    }
    
    public void process()
    {
        Iterator i = ContentFilters.iterator();
        while (i.hasNext()) {
            ((ByteStreamFilter)i.next()).openStream(_packet.getFrom().toString(),
            _packet.getTo().toString(),
            this);
        }
    }
    
    
    public void close(Packet packet)
    {   _closePacket = packet;
        Iterator i = ContentFilters.iterator();
        while (i.hasNext()) {
            ((ByteStreamFilter)i.next()).closeStream(this);
        }
    }

    public void abort() {
      close(null);
      // Only abort unregisters the stream; a plain close leaves it registered with the session.
      _session.removeByteStream(getID());
    }
    
    
    public String getID()
    {
        return _sid;
    }
    
    public String getTo()
    {
        // Bare JIDs drop the resource, unlike the full JIDs that process passes to openStream.
        return _packet.getTo().toBareJID().toString();
    }
    
    public String getFrom()
    {
        return _packet.getFrom().toBareJID().toString();
    }
    
    void processData(Packet packet, StreamElement dataElement, AbstractHandler handler)
    {
        new XMPPByteStreamBlock(_session, packet, dataElement, handler, this).process();
    }
    
    public StreamEndPoint getSession()
    {
        return _session;
    }
    
    public Packet getClosePacket()
    {
        return _closePacket;
    }
    
    public StreamElement getOpenElement()
    {
        return _data;
    }
}
