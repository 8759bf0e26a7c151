// Stand-in for the NSS crypto library (JSS). Its SSL client socket is not available here: making
// one fails, so outgoing server connections must be configured without SSL.
package org.mozilla.jss.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SSLSocket extends Socket {
    public SSLSocket(String host, int port, InetAddress localAddr, int localPort,
                     SSLCertificateApprovalCallback approval, Object clientCertSelection) throws IOException {
        throw new IOException("SSL sockets of the NSS library are not available (" + host + ":" + port + ")");
    }
}
