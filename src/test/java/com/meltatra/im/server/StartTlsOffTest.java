/*
 * Starts a server that has a key store configured but TLS switched off, then checks that the
 * stream features leave out starttls. A starttls request sent anyway must get the TLS failure
 * element, followed by the end of the stream.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** iim_server.usetls=false: StartTLS is neither offered nor taken, though a key store is set. */
public class StartTlsOffTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        TestServer.keystore(conf);
        conf.setProperty("iim_server.usetls", "false");
        TestServer.start(conf);
    }

    @Test
    public void startTlsGetsFailureAndTheStreamEnds() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            alice.send("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            assertFalse(alice.await("</stream:features>").contains("starttls"));
            alice.send("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
            // Only whitespace may come between the failure element and the closing stream tag.
            alice.await("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>\\s*</stream:stream>");
        }
    }
}
