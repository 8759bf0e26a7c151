package com.meltatra.im.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The SSL context of the server: the JVM's default, whose key and trust stores are set with
 * the javax.net.ssl system properties.
 */
public class SSLContextManager {

    static SSLContext getInstance() throws NoSuchAlgorithmException {
        return SSLContext.getDefault();
    }

    /**
     * An SSL socket listening on port at host (every address when null).
     */
    static ServerSocket getSSLServerSocket(int port, InetAddress host) throws IOException, NoSuchAlgorithmException {
        return getInstance().getServerSocketFactory().createServerSocket(port, 50, host);
    }
}
