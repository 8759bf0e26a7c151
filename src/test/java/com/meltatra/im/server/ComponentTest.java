/*
 * Checks external component connections to a server built from a.conf. component opens a component
 * stream, reads the stream id from the server's reply and answers with the handshake digest over
 * that id and the secret. A test then waits either for an empty handshake, meaning acceptance, or
 * for the stream to close, meaning refusal.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An external component (XEP-0114) on the server of the shipped a.conf: echo.a.localhost with
 * the secret "secret".
 */
public class ComponentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start(TestServer.config("004_server/config/a.conf"));
    }

    /** Opens a component stream as echo.a.localhost and answers the handshake with secret. */
    private static XmppTestClient component(String secret) throws Exception {
        XmppTestClient c = TestServer.connect();
        c.send("<?xml version='1.0'?><stream:stream to='echo.a.localhost' xmlns='jabber:component:accept'"
                + " xmlns:stream='http://etherx.jabber.org/streams'>");
        // The server's stream header carries the id the digest is taken over; the regex keeps only
        // the value of its id attribute.
        String id = c.await("<stream:stream[^>]*>").replaceAll("(?s).*\\sid=['\"]([^'\"]+)['\"].*", "$1");
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((id + secret).getBytes(StandardCharsets.UTF_8));
        // %040x writes the digest as 40 hex digits, padding with zeros that a leading zero byte
        // would otherwise lose.
        c.send("<handshake>" + String.format("%040x", new BigInteger(1, sha1)) + "</handshake>");
        return c;
    }

    @Test
    public void aUserAndTheComponentExchangeMessages() throws Exception {
        try (XmppTestClient echo = component("secret"); XmppTestClient alice = TestServer.connect()) {
            echo.await("<handshake\\s*/>|<handshake></handshake>");
            alice.login("alice", "alice", "home");
            alice.available();
            alice.send("<message to='echo.a.localhost' type='chat'><body>ping</body></message>");
            assertTrue(echo.await("<message.*?</message>").matches("(?s)(?=.*from=\"alice@a.localhost/home\").*ping.*"));
            echo.send("<message from='echo.a.localhost' to='alice@a.localhost/home' type='chat'><body>pong</body></message>");
            assertTrue(alice.await("<message.*?</message>").matches("(?s)(?=.*from=\"echo.a.localhost\").*pong.*"));

            alice.send("<message to='room@echo.a.localhost' type='chat'><body>to a user</body></message>");
            assertTrue(echo.await("<message.*?</message>").matches("(?s)(?=.*to=\"room@echo.a.localhost\").*to a user.*"));
            echo.send("<message from='room@echo.a.localhost/x' to='alice@a.localhost' type='chat'><body>from a user</body></message>");
            assertTrue(alice.await("<message.*?</message>").matches("(?s)(?=.*from=\"room@echo.a.localhost/x\").*from a user.*"));
        }
    }

    @Test
    public void aComponentWithAWrongSecretIsRefused() throws Exception {
        try (XmppTestClient intruder = component("guess")) {
            // Refusal shows as the closing stream tag instead of an empty handshake.
            assertFalse(intruder.await("<handshake\\s*/>|</stream:stream>").startsWith("<handshake"));
        }
    }
}
