package com.meltatra.im.server;

import java.net.Socket;

/**
 * A channel carried over a socket: the socket it is bound to.
 */
public interface SocketBound {

    public Socket socket();
}
