/*
 * Wraps a connected socket so that its streams read and write through the socket's channel, if it
 * has one, and fall back to the socket's own streams if it has none. When the channel is
 * non-blocking and moves no bytes, the stream waits on a selector opened just for that wait and
 * then tries again. Each stream is made once and cached, and closing either stream closes the
 * whole socket. Reads obey the socket's SO_TIMEOUT and writes wait without limit. Every other
 * Socket method passes straight to the wrapped socket, so its options, addresses and state are the
 * ones reported.
 */
package com.sun.im.service.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A Socket over a connected socket whose streams keep working when its channel is switched to
 * non-blocking mode: a read or write that cannot proceed waits for the channel (reads up to
 * the socket timeout). A TLS socket can so be layered over a channel that a selector serves
 * afterwards.
 */
public class StreamChannelSocketAdaptor extends Socket {

    /**
     * The wrapped socket; close and all the delegating methods act on it.
     */
    private final Socket _socket;
    /**
     * Null when the socket was not made from a channel; both stream getters then return the
     * socket's own streams.
     */
    private final SocketChannel _channel;
    /**
     * Made on first request and cached; the synchronized getters make sure only one of each stream
     * is ever created.
     */
    private InputStream _in;
    private OutputStream _out;

    public StreamChannelSocketAdaptor(Socket socket) {
        _socket = socket;
        _channel = socket.getChannel();
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (_channel == null) return _socket.getInputStream();
        if (_in == null) {
            _in = new InputStream() {
                public int read() throws IOException {
                    // The single-byte read goes through the array read so that it shares the wait
                    // loop; masking with 0xff keeps -1 for end of stream, so a byte of -1 is
                    // returned as 255.
                    byte[] b = new byte[1];
                    return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    // Without this check an empty buffer would make the channel return 0 every
                    // time, and the loop below would never end.
                    if (len == 0) return 0;
                    ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                    int n;
                    // A read returns 0 only when a non-blocking channel has nothing ready, so the
                    // loop waits and retries; the value -1 at end of stream leaves the loop and is
                    // returned as it is. The timeout is read again on every pass.
                    while ((n = _channel.read(buf)) == 0) {
                        await(SelectionKey.OP_READ, _socket.getSoTimeout());
                    }
                    return n;
                }

                // Closing either stream closes the socket in both directions.
                public void close() throws IOException {
                    StreamChannelSocketAdaptor.this.close();
                }
            };
        }
        return _in;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (_channel == null) return _socket.getOutputStream();
        if (_out == null) {
            _out = new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                    // A non-blocking write may accept only part of the buffer, so the loop runs
                    // until nothing remains; the timeout 0 means a write waits without limit.
                    while (buf.hasRemaining()) {
                        if (_channel.write(buf) == 0) await(SelectionKey.OP_WRITE, 0);
                    }
                }

                public void close() throws IOException {
                    StreamChannelSocketAdaptor.this.close();
                }
            };
        }
        return _out;
    }

    /**
     * Waits until the channel is ready for op, or throws SocketTimeoutException after timeout
     * milliseconds (0 waits for ever). A blocking channel needs no wait.
     */
    private void await(int op, int timeout) throws IOException {
        // A blocking channel already waits inside read and write; a channel must be non-blocking
        // before it can be registered with a selector.
        if (_channel.isBlocking()) return;
        // The selector is opened per wait and closed in finally, so it adds no lasting
        // registration to the channel, which may also be registered with another selector.
        Selector sel = Selector.open();
        try {
            _channel.register(sel, op);
            // select returns 0 on timeout or on an early wakeup; with no timeout, a 0 just returns
            // to the caller's loop, which retries.
            if (sel.select(timeout) == 0 && timeout > 0) {
                throw new SocketTimeoutException("timeout on " + _socket);
            }
        } finally {
            sel.close();
        }
    }

    public InetAddress getInetAddress() {
        return _socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return _socket.getLocalAddress();
    }

    public int getPort() {
        return _socket.getPort();
    }

    public int getLocalPort() {
        return _socket.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
        return _socket.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
        return _socket.getLocalSocketAddress();
    }

    public SocketChannel getChannel() {
        return _channel;
    }

    public boolean isConnected() {
        return _socket.isConnected();
    }

    public boolean isBound() {
        return _socket.isBound();
    }

    public boolean isClosed() {
        return _socket.isClosed();
    }

    public boolean isInputShutdown() {
        return _socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return _socket.isOutputShutdown();
    }

    public void shutdownInput() throws IOException {
        _socket.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        _socket.shutdownOutput();
    }

    public synchronized void setSoTimeout(int timeout) throws SocketException {
        _socket.setSoTimeout(timeout);
    }

    public synchronized int getSoTimeout() throws SocketException {
        return _socket.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        _socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return _socket.getTcpNoDelay();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        _socket.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return _socket.getKeepAlive();
    }

    public synchronized void close() throws IOException {
        _socket.close();
    }

    public String toString() {
        return _socket.toString();
    }
}
