/*
 * Starts one server in this JVM with a keytool-made PKCS12 key store and a second, SSL-only port,
 * then checks the connection's security from four sides: StartTLS negotiated by hand on the plain
 * client port and followed by a login, bind and query; a collaboration library session reporting
 * TLS; a connection dropped when clear text follows the proceed; and a login straight over the SSL
 * port. All tests share the trust material built in startServer: an SSLContext that trusts the
 * self-signed certificate, and JVM-wide trust store properties for code that builds its own
 * default context.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** StartTLS on the client port and the SSL port, with a self-signed key store made by keytool. */
public class TlsTest {
    /**
     * Picked before the server starts and given to it as iim_server.sslport; TestServer.port keeps
     * carrying plain and StartTLS connections.
     */
    static int sslPort;
    /**
     * Built with trust managers only and no key managers, so it can act as a client that accepts
     * the test certificate.
     */
    static SSLContext trusting;

    @BeforeClass
    public static void startServer() throws Exception {
        // config must run first: it creates TestServer.dir, where keystore writes server.p12.
        Properties conf = TestServer.config();
        // keystore also puts the store's path and password into conf, so it has to come before
        // start.
        File keystore = TestServer.keystore(conf);
        sslPort = TestServer.freePort();
        conf.setProperty("iim_server.usesslport", "true");
        conf.setProperty("iim_server.sslport", "localhost:" + sslPort);
        TestServer.start(conf);
        // The same file is loaded again as trust material, so the certificate the server presents
        // is the one the client trusts.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "secret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        trusting = SSLContext.getInstance("TLS");
        trusting.init(null, tmf.getTrustManagers(), null);
        // These properties serve code that builds its own default SSL context, such as the library
        // session; the JVM reads them only when that default context is first built.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    /** Reads from in until text arrives, a byte at a time so that nothing after it is taken. */
    static String readUntil(InputStream in, String text) throws Exception {
        // Each byte is appended as one char, which is enough for the ASCII markers searched for;
        // end of stream fails with what was read so far.
        StringBuilder sb = new StringBuilder();
        while (sb.indexOf(text) < 0) {
            int b = in.read();
            if (b < 0) {
                throw new AssertionError("no " + text + " in: " + sb);
            }
            sb.append((char) b);
        }
        return sb.toString();
    }

    @Test
    public void startTlsThenLogin() throws Exception {
        // A bare socket rather than XmppTestClient, whose reader thread reads in 8192-byte chunks
        // and could swallow the server's first handshake bytes.
        Socket plain = new Socket(InetAddress.getLoopbackAddress(), TestServer.port);
        // A silent server makes the reads fail after ten seconds instead of hanging the test.
        plain.setSoTimeout(10000);
        OutputStream out = plain.getOutputStream();
        out.write(("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>").getBytes(StandardCharsets.UTF_8));
        assertTrue(readUntil(plain.getInputStream(), "</stream:features>").contains("<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>"));
        out.write("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>".getBytes(StandardCharsets.UTF_8));
        readUntil(plain.getInputStream(), "<proceed xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>");
        // Wraps the connected socket in TLS; with autoClose true, closing the TLS socket also
        // closes plain.
        SSLSocket tls = (SSLSocket) trusting.getSocketFactory().createSocket(plain, "localhost", TestServer.port, true);
        tls.startHandshake();
        // From here the client's reader thread sees only decrypted bytes.
        try (XmppTestClient alice = new XmppTestClient(tls)) {
            alice.send("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            // offered once only
            assertFalse(alice.await("</stream:features>").contains("starttls"));
            // The restart after SASL success is what the stream protocol asks for before binding.
            assertTrue(alice.saslPlain("alice", "alice").startsWith("<success"));
            alice.openStream();
            alice.send("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>tls</resource></bind></iq>");
            assertEquals("<jid>alice@localhost/tls</jid>", alice.await("<jid>[^<]+</jid>"));
            // A version query answered as a result shows that stanzas are handled after a login
            // over StartTLS.
            alice.send("<iq type='get' id='v1' to='localhost'><query xmlns='jabber:iq:version'/></iq>");
            alice.result("v1");
        }
    }

    @Test
    public void aLibrarySessionSaysItUsesStartTls() throws Exception {
        // This session validates the server certificate with the trust store properties set in
        // startServer.
        CollaborationSession alice = new CollaborationSessionFactory().getSession("localhost:" + TestServer.port, "alice", "alice", null);
        assertTrue(alice.usingTLS());
        alice.logout();
    }

    @Test
    public void aFailedHandshakeEndsTheConnection() throws Exception {
        // The stream header and the starttls request go in one write; the server still answers
        // with proceed.
        try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), TestServer.port)) {
            plain.setSoTimeout(10000);
            OutputStream out = plain.getOutputStream();
            out.write(("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
                    + "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>").getBytes(StandardCharsets.UTF_8));
            readUntil(plain.getInputStream(), "<proceed xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>");
            // Clear text is sent where the client's handshake should start, so the server's TLS
            // layer gets bytes that are not a TLS record.
            out.write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'/>".getBytes(StandardCharsets.UTF_8));
            // no answer in the clear, at most a TLS alert (record type 21), and the connection ends
            byte[] rest = plain.getInputStream().readAllBytes();
            // readAllBytes returns only once the server closes the connection; if it never does,
            // the ten-second timeout throws.
            assertTrue(rest.length == 0 || rest[0] == 21);
        }
    }

    @Test
    public void loginOverTheSslPort() throws Exception {
        // No explicit handshake: an SSLSocket starts it on its first read or write.
        Socket tls = trusting.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), sslPort);
        try (XmppTestClient bob = new XmppTestClient(tls)) {
            bob.send("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            // the connection is secure already
            assertFalse(bob.await("</stream:features>").contains("starttls"));
            // PLAIN is accepted at once because the channel is already encrypted.
            assertTrue(bob.saslPlain("bob", "bob").startsWith("<success"));
            bob.openStream();
            bob.send("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>ssl</resource></bind></iq>");
            assertEquals("<jid>bob@localhost/ssl</jid>", bob.await("<jid>[^<]+</jid>"));
        }
    }
}
