// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.StreamSource;

/**
 * One XML stream over a StreamSource, with an inbound and an outbound half, each with its own
 * status and header context. send() writes while holding this object's monitor.
 */
public interface Stream {
    class Status {
        private final String name;
        private final boolean connected, opened;

        private Status(String name, boolean connected, boolean opened) {
            this.name = name;
            this.connected = connected;
            this.opened = opened;
        }

        /** True while the transport is up and the half is not closed. */
        public boolean isConnected() { return connected; }
        public boolean isOpened() { return opened; }
        public String toString() { return name; }
    }

    Status DISCONNECTED = new Status("disconnected", false, false);
    Status CONNECTED = new Status("connected", true, false);
    Status OPENED = new Status("opened", true, true);
    Status CLOSED = new Status("closed", false, false);

    StreamDataFactory getDataFactory();
    StreamContext getInboundContext();
    StreamContext getOutboundContext();
    Status getInboundStatus();
    Status getOutboundStatus();

    /** Binds the stream to its transport: both halves go to CONNECTED. */
    void connect(StreamSource source) throws StreamException;
    /** Writes the outbound header, then waits (30 s at most) for the peer's header. */
    void open() throws StreamException;
    void open(long timeoutMillis) throws StreamException;
    /** Waits for the peer's stream header (0: no limit); also used again to restart the stream. */
    void openInbound(long timeoutMillis) throws StreamException;
    /** Writes the stream header from the outbound context. */
    void openOutbound() throws StreamException;
    /** Reads the input that is waiting, delivers each complete packet, and returns when no more is waiting. */
    void process() throws StreamException;
    void send(StreamElement element) throws StreamException;
    /** Writes the closing tag without waiting. */
    void close() throws StreamException;
    /** Writes the closing tag, then reads on until the peer closes too or the time runs out. */
    void close(long timeoutMillis) throws StreamException;
    void closeOutbound() throws StreamException;
    /** Closes the transport: both halves go to DISCONNECTED. */
    void disconnect() throws StreamException;
    void drop();
    void dropInbound(boolean notify);
    void dropOutbound(boolean notify);

    void addPacketListener(PacketListener l);
    void removePacketListener(PacketListener l);
    void addStreamStatusListener(StreamStatusListener l);
    void removeStreamStatusListener(StreamStatusListener l);
    void addStreamFeaturesListener(StreamFeaturesListener l);
    void removeStreamFeaturesListener(StreamFeaturesListener l);
}
