/*
 * Owns one NioSelectAcceptor for a listening port and forwards start, close and read registration
 * to it. One constructor uses the channel of an already-created SSL server socket and turns on TLS
 * from the first byte; the other binds a HostPort without it. Every acceptor gets a worker with 4
 * minimum threads and maxthreads maximum.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

class NormalPortListener {

    NioSelectAcceptor channelManager;
    
    String logPrefix;
    
    /**
     * Read once at class load from iim_server.maxthreads, default "50"; a non-numeric setting
     * makes class initialisation fail with NumberFormatException.
     */
    static int maxthreads;
    
    static {
        ServerConfig sc = ServerConfig.getServerConfig();
        String mts = sc.getSetting("iim_server.maxthreads", "50");
        maxthreads = Integer.parseInt(mts);
    }
    
    /**
     * The SSL port, on a socket from SSLContextManager.getSSLServerSocket.
     */
    public NormalPortListener(ServerSocket ss, NMS nms) throws Exception {
        // ss must expose a channel; true makes every connection accepted on this port begin TLS
        // immediately.
        channelManager = new NioSelectAcceptor(ss.getChannel(), 4, maxthreads, true);
        logPrefix = "[SSLPort][" + ss.getInetAddress().getHostAddress() + ":" + ss.getLocalPort() + "] ";
    }
    
    public NormalPortListener(HostPort hp, NMS nms) throws Exception {

        channelManager = new NioSelectAcceptor(hp, 4, maxthreads);
        
        ServerSocketChannel ssChannel = channelManager.GetServerSocketChannel();
        logPrefix = "[NormalPort][" +
                        ssChannel.socket().getInetAddress().getHostAddress()
                        + ":" + ssChannel.socket().getLocalPort() + "] ";

    }
    public Object registerForRead(SocketChannel channel, 
        								Runnable runnable) throws IOException {
        return channelManager.registerForRead(channel, runnable);
    }
    
    public void close() {
        channelManager.close();
    }

    /**
     * S2SSession.init() runs only after the acceptor, reader and monitor threads are started.
     */
    public void start() {
        channelManager.begin();
        S2SSession.init();
    }
    
    public NioSelectAcceptor getNIOSelector() {
        return channelManager;
    }

}
