/*
 * Runs the server with its shipped configuration after appending carol and a user with a non-ASCII
 * name and password to the password file, written as UTF-8. The tests drive raw XMPP through
 * XmppTestClient: SASL PLAIN with and without a resource, a failed attempt followed by a
 * successful one on the same stream, an unknown mechanism, legacy jabber:iq:auth login, direct
 * chat, and a message to an offline user that is stored and delivered once she sends presence.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Login and chat against the server as shipped: the password-file realm, the file store. */
public class PasswordFileLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        // Append mode with an explicit charset, so zoë and pässword reach the file as UTF-8 bytes
        // whatever the platform default is.
        try (FileWriter passwd = new FileWriter(conf.getProperty("iim_text.passwordfile"), StandardCharsets.UTF_8, true)) {
            passwd.write("carol:carol\nzo\u00eb:p\u00e4ssword\n");
        }
        TestServer.start(conf);
    }

    @Test
    public void saslPlainLoginBindsTheResource() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            assertEquals("alice@localhost/home", alice.login("alice", "alice", "home"));
        }
        // without a resource the server makes one up
        try (XmppTestClient bob = TestServer.connect()) {
            bob.openStream();
            assertTrue(bob.saslPlain("bob", "bob").startsWith("<success"));
            // After SASL success the stream is opened again before binding.
            bob.openStream();
            bob.send("<iq type='set' id='b0'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            String jid = bob.await("<jid>[^<]+</jid>");
            // The generated resource must be non-empty and not the text null; bob@localhost/null
            // would fail.
            assertTrue(jid, jid.matches("<jid>bob@localhost/.+</jid>") && !jid.contains("/null<"));
            // a session request is a set; a get is answered all the same
            bob.send("<iq type='get' id='sg'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
            // reply accepts an answer of any type, so the error the get draws can be checked.
            assertTrue(bob.reply("sg").contains("type=\"error\""));
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndTheStreamStaysOpen() throws Exception {
        try (XmppTestClient bob = TestServer.connect()) {
            bob.openStream();
            String answer = bob.saslPlain("bob", "wrong");
            // (?s) lets the pattern span line breaks inside the failure element.
            assertTrue(answer, answer.matches("(?s)<failure.*<not-authorized/>.*"));
            // The failure leaves the stream usable, so a second attempt on it succeeds.
            assertTrue(bob.saslPlain("bob", "bob").startsWith("<success"));
        }
    }

    @Test
    public void saslTakesUtf8AndRefusesAnUnknownMechanism() throws Exception {
        try (XmppTestClient zoe = TestServer.connect()) {
            zoe.openStream();
            zoe.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='X-UNKNOWN'/>");
            // An auth with an unknown mechanism fails with invalid-mechanism, and the stream still
            // accepts PLAIN afterwards.
            assertTrue(zoe.await("<failure.*?</failure>").contains("invalid-mechanism"));
            assertTrue(zoe.saslPlain("zo\u00eb", "p\u00e4ssword").startsWith("<success"));
        }
    }

    @Test
    public void iqAuthLogin() throws Exception {
        try (XmppTestClient bob = TestServer.connect()) {
            bob.openStream();
            bob.send("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>bob</username>"
                    + "<password>nope</password><resource>old</resource></query></iq>");
            assertTrue(bob.await("<iq[^>]*id=\"a1\".*?</iq>").contains("not-authorized"));
            bob.send("<iq type='set' id='a2'><query xmlns='jabber:iq:auth'><username>bob</username>"
                    + "<password>bob</password><resource>old</resource></query></iq>");
            // The same resource name succeeds once the password is right.
            assertTrue(bob.await("<iq[^>]*id=\"a2\"[^>]*>").contains("type=\"result\""));
            bob.send("<iq type='get' id='v1' to='localhost'><query xmlns='jabber:iq:version'/></iq>");
            // The pattern accepts type before or after id, since the order of attributes is not
            // fixed.
            bob.await("<iq[^>]*type=\"result\"[^>]*id=\"v1\"|<iq[^>]*id=\"v1\"[^>]*type=\"result\"");
        }
    }

    @Test
    public void messageReachesTheOtherUser() throws Exception {
        try (XmppTestClient alice = TestServer.connect(); XmppTestClient bob = TestServer.connect()) {
            alice.login("alice", "alice", "desk");
            bob.login("bob", "bob", "phone");
            // Both clients send initial presence before any message is routed.
            alice.send("<presence/>");
            bob.send("<presence/>");
            alice.send("<message to='bob@localhost/phone' type='chat'><body>hello bob</body></message>");
            assertTrue(bob.await("<message.*?</message>").matches("(?s).*from=\"alice@localhost/desk\".*<body>hello bob</body>.*"));
            // Sent to the bare JID, yet it reaches alice's desk session.
            bob.send("<message to='alice@localhost' type='chat'><body>hi alice</body></message>");
            assertTrue(alice.await("<message.*?</message>").contains("<body>hi alice</body>"));
        }
    }

    @Test
    public void messageToAnOfflineUserIsDeliveredAtLogin() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            alice.login("alice", "alice", "laptop");
            alice.send("<message to='carol@localhost'><body>while you were out</body></message>");
            // the message is stored, not bounced
            assertTrue(!alice.arrives("<message[^>]*type=\"error\"", 500));
        }
        try (XmppTestClient carol = TestServer.connect()) {
            carol.login("carol", "carol", "home");
            // The stored message is delivered after carol sends her initial presence, with alice's
            // full JID as sender.
            carol.send("<presence/>");
            assertTrue(carol.await("<message.*?</message>").matches("(?s).*from=\"alice@localhost/laptop\".*<body>while you were out</body>.*"));
        }
    }
}
