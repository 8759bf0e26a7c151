/*
 * Starts the server with its mux port enabled on a free port, then a Multiplexor that listens on
 * another free port, forwards to the mux port and announces 10 channels. Clients connect to the
 * multiplexor's port as if it were the server. Tests cover chat between two multiplexed clients,
 * the server ending an unauthenticated session, a client's disconnect ending its server session,
 * and a second multiplexor with only 2 channels running beside the first.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.multiplexor.Multiplexor;
import com.sun.im.service.util.HostPort;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Clients that reach the server through the multiplexor stand-in and its one connection to the mux port. */
public class MultiplexorTest {
    static int muxPort;
    static int serverPort;

    @BeforeClass
    public static void startServerAndMultiplexor() throws Exception {
        Properties conf = TestServer.config();
        // The mux port is chosen here because both the server configuration and the multiplexor
        // need the same value.
        serverPort = TestServer.freePort();
        conf.setProperty("iim_server.usemuxport", "true");
        conf.setProperty("iim_mux.serverport", "localhost:" + serverPort);
        TestServer.start(conf);
        // This multiplexor stays up for the whole class; its listening port is read back with
        // getPort.
        Multiplexor mux = new Multiplexor(new HostPort("localhost:" + TestServer.freePort(), 0),
                new HostPort("localhost:" + serverPort, 0), 10);
        mux.start();
        muxPort = mux.getPort();
    }

    @Test
    public void usersLogInAndChatThroughTheMultiplexor() throws Exception {
        try (XmppTestClient alice = new XmppTestClient(muxPort); XmppTestClient bob = new XmppTestClient(muxPort)) {
            // The bound JID confirms that the login went through the multiplexor all the way to
            // resource binding.
            assertEquals("alice@localhost/mux", alice.login("alice", "alice", "mux"));
            bob.login("bob", "bob", "mux");
            alice.available();
            bob.available();
            alice.send("<message to='bob@localhost/mux' type='chat'><body>over one link</body></message>");
            assertTrue(bob.await("<message.*?</message>").matches("(?s).*from=\"alice@localhost/mux\".*<body>over one link</body>.*"));
            bob.send("<message to='alice@localhost/mux' type='chat'><body>and back</body></message>");
            assertTrue(alice.await("<message.*?</message>").contains("<body>and back</body>"));
        }
    }

    @Test
    public void aSessionTheServerEndsClosesTheClientsConnection() throws Exception {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), muxPort)) {
            client.setSoTimeout(10000);
            // A message sent before any authentication, which the server answers with a
            // not-authorized error.
            client.getOutputStream().write(("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
                    + "<message to='bob@localhost'><body>too early</body></message>").getBytes(StandardCharsets.UTF_8));
            TlsTest.readUntil(client.getInputStream(), "<not-authorized");
            // The client closes its own stream; the read below only ends once the socket is closed
            // from the other side.
            client.getOutputStream().write("</stream:stream>".getBytes(StandardCharsets.UTF_8));
            // the multiplexor closes the socket when the server closes the channel
            assertTrue(new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("</stream:stream>"));
        }
    }

    @Test
    public void aClientLeavingTheMultiplexorEndsItsSession() throws Exception {
        // bob connects directly to the server, so his session does not depend on the multiplexor.
        try (XmppTestClient bob = TestServer.connect()) {
            bob.login("bob", "bob", "stay");
            try (XmppTestClient alice = new XmppTestClient(muxPort)) {
                alice.login("alice", "alice", "gone");
                alice.available();
            }
            // once the session has ended, an iq to it is answered by the server with an error
            for (int i = 1; ; i++) {
                bob.send("<iq type='get' id='p" + i + "' to='alice@localhost/gone'><query xmlns='jabber:iq:version'/></iq>");
                if (bob.arrives("<iq[^>]*id=\"p" + i + "\"", 500)) {
                    assertTrue(bob.reply("p" + i).contains("service-unavailable"));
                    break;
                }
                assertTrue("the session did not end", i < 20);
            }
        }
    }

    /** A second multiplexor that announces fewer channels leaves the first one's channels as they are. */
    @Test
    public void aSecondMultiplexorLeavesTheFirstOnesChannels() throws Exception {
        // Announces 2 channels, against the first multiplexor's 10, on the same server mux port.
        Multiplexor small = new Multiplexor(new HostPort("localhost:" + TestServer.freePort(), 0),
                new HostPort("localhost:" + serverPort, 0), 2);
        small.start();
        // users[5] is bob on the small multiplexor; users[0] to users[4] are five alice sessions
        // on the first, more than the small one's 2 channels, and each must still bind its own
        // resource m0 to m4.
        XmppTestClient[] users = new XmppTestClient[6];
        try {
            users[5] = new XmppTestClient(small.getPort());
            users[5].login("bob", "bob", "small");
            for (int i = 0; i < 5; i++) {
                users[i] = new XmppTestClient(muxPort);
                assertEquals("alice@localhost/m" + i, users[i].login("alice", "alice", "m" + i));
            }
        } finally {
            // Closes whichever clients connected, even if an earlier login failed.
            for (XmppTestClient u : users) if (u != null) u.close();
            small.close();
        }
    }
}
