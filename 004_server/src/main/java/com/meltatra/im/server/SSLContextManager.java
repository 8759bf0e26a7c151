package com.meltatra.im.server;

import com.meltatra.im.server.tiger.SecureByteChannelImpl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The TLS context of the server, for StartTLS and the SSL port. Its key and certificate come
 * from the key store named by iim_server.keystore (password iim_server.keystorepassword), else
 * from the JVM's javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword. With neither there
 * is no context: StartTLS is not offered and the SSL port does not open.
 */
public class SSLContextManager {

    public static final String KEYSTORE = "iim_server.keystore";
    public static final String KEYSTOREPASSWORD = "iim_server.keystorepassword";

    private static SSLContext _context;
    private static boolean _loaded = false;

    /**
     * The context, loaded on the first call; null when no key store is set.
     */
    static synchronized SSLContext getInstance() throws GeneralSecurityException, IOException {
        if (!_loaded) {
            ServerConfig sc = ServerConfig.getServerConfig();
            String file = sc.getSetting(KEYSTORE, null);
            if (file != null) {
                char[] password = sc.getSetting(KEYSTOREPASSWORD, "").toCharArray();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(KeyStore.getInstance(new File(file), password), password);
                _context = SSLContext.getInstance("TLS");
                _context.init(kmf.getKeyManagers(), null, null);
            } else if (System.getProperty("javax.net.ssl.keyStore") != null) {
                _context = SSLContext.getDefault();
            } else {
                Log.info("[SSL] no key store (" + KEYSTORE + " or javax.net.ssl.keyStore): StartTLS and the SSL port are off");
            }
            _loaded = true;
        }
        return _context;
    }

    /**
     * The listening socket of the SSL port at host (every address when null): its connections
     * are wrapped in TLS as they are accepted (NormalPortListener).
     */
    static ServerSocket getSSLServerSocket(int port, InetAddress host) throws IOException, GeneralSecurityException {
        if (getInstance() == null) {
            throw new IOException("the SSL port needs a key store: set " + KEYSTORE);
        }
        ServerSocket ss = ServerSocketChannel.open().socket();
        try {
            ss.bind(new InetSocketAddress(host, port), 50);
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        return ss;
    }

    /**
     * The channel that can switch to TLS over the given one, or null without a context.
     */
    static ByteChannel getChannel(ByteChannel channel) throws GeneralSecurityException, IOException {
        SSLContext context = getInstance();
        return (context == null) ? null : new SecureByteChannelImpl(channel, context, NMS.get().getWorker());
    }
}
