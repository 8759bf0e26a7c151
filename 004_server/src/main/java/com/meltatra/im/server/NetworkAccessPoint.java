package com.meltatra.im.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;

/**
 * A port the server is reached on: its listening socket, and the settings given to each
 * connection accepted there.
 */
class NetworkAccessPoint {

    private ServerSocket _socket;

    NetworkAccessPoint(ServerSocket socket) {
        _socket = socket;
    }

    /**
     * Waits for the next connection; the socket must have a channel.
     */
    SocketChannel accept() throws IOException {
        return _socket.getChannel().accept();
    }

    /**
     * Readies an accepted connection: blocking, small writes sent at once, a dead peer found.
     */
    void initSocket(SocketChannel channel) throws IOException {
        channel.configureBlocking(true);
        channel.socket().setTcpNoDelay(true);
        channel.socket().setKeepAlive(true);
    }

    void close() throws IOException {
        _socket.close();
    }
}
