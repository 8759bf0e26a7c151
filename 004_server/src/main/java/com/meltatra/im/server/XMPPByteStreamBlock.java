package com.meltatra.im.server;

import com.sun.im.provider.ByteStreamBlock;
import com.sun.im.provider.ByteStreamFilter;

import java.util.Base64;
import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * One data element of an in-band byte stream: its base64 text decoded is the block's bytes.
 */
public class XMPPByteStreamBlock implements ByteStreamBlock {

    StreamEndPoint _session;
    Packet _packet;
    StreamElement _data;
    AbstractHandler _handler;
    XMPPByteStream _stream;

    XMPPByteStreamBlock(StreamEndPoint session, Packet packet, StreamElement data,
            AbstractHandler handler, XMPPByteStream stream) {
        _session = session;
        _packet = packet;
        _data = data;
        _handler = handler;
        _stream = stream;
    }

    /**
     * Hands the block to every byte stream filter, which pass the stream on; with none, the
     * packet goes on to the recipient as it came.
     */
    void process() {
        Iterator i = ContentFilters.iterator();
        if (!i.hasNext()) {
            _handler.deliver(_session, _packet);
        }
        while (i.hasNext()) {
            ((ByteStreamFilter) i.next()).processData(_stream, this);
        }
    }

    public byte[] getBytes() {
        return Base64.getMimeDecoder().decode(_data.normalizeTrimText());
    }

    /**
     * The packet that carried the block.
     */
    public Packet getPacket() {
        return _packet;
    }
}
