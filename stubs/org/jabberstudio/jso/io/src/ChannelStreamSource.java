// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.io.src;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import org.jabberstudio.jso.io.StreamSource;

/** A stream over a byte channel, blocking or not. */
public class ChannelStreamSource implements StreamSource {
    private final ByteChannel channel;

    public ChannelStreamSource(ByteChannel channel) { this.channel = channel; }

    /** Opens a (blocking) client socket channel to host:port. */
    public static ChannelStreamSource createSocket(String host, int port) throws IOException {
        return new ChannelStreamSource(SocketChannel.open(new InetSocketAddress(host, port)));
    }

    public ByteChannel getChannel() { return channel; }

    public int read(ByteBuffer dst, long waitMillis) throws IOException { return channel.read(dst); }

    public void write(ByteBuffer src) throws IOException {
        while (src.hasRemaining()) {
            if (channel.write(src) == 0) {
                try { Thread.sleep(1); } catch (InterruptedException e) { throw new java.io.InterruptedIOException(); }
            }
        }
    }

    public void close() throws IOException { channel.close(); }
}
