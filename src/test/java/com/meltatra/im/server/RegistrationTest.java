/*
 * Starts one server for the whole class with in-band registration and server-approved
 * subscriptions turned on. Against it, the tests check the jabber:iq:register exchange on streams
 * that are opened but not logged in, the refusals for a taken or missing username, and that a
 * subscribe request is answered by the server and not the contact. Each new account is then proven
 * by logging in on a fresh connection.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.meltatra.im.server.XmppTestClient.hasItem;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server open to newcomers: in-band registration on (iim.register.enable) and subscriptions
 * approved by the server (iim_server.autosubscribe).
 */
public class RegistrationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim.register.enable", "true");
        conf.setProperty("iim_server.autosubscribe", "true");
        // Started once for the class, so every test here talks to this same server.
        TestServer.start(conf);
    }

    @Test
    public void aNewAccountIsMadeInTheRealm() throws Exception {
        try (XmppTestClient newcomer = TestServer.connect()) {
            newcomer.openStream();
            // A get asks for the registration form; the regex needs empty username and password
            // elements in that order, and (?s) lets . span line breaks.
            newcomer.send("<iq type='get' id='r1'><query xmlns='jabber:iq:register'/></iq>");
            assertTrue(newcomer.result("r1").matches("(?s).*<username\\s*/>.*<password\\s*/>.*"));
            newcomer.send("<iq type='set' id='r2'><query xmlns='jabber:iq:register'>"
                    + "<username>zoe</username><password>secret</password><name>Zoe</name></query></iq>");
            newcomer.result("r2");
        }
        try (XmppTestClient zoe = TestServer.connect()) {
            // A login on a new connection shows the account was stored with its password.
            zoe.login("zoe", "secret", "home");
        }
        // the spaces around a username are not part of it
        try (XmppTestClient newcomer = TestServer.connect()) {
            newcomer.openStream();
            newcomer.send("<iq type='set' id='r3'><query xmlns='jabber:iq:register'>"
                    + "<username> zed </username><password>zed</password></query></iq>");
            newcomer.result("r3");
        }
        try (XmppTestClient zed = TestServer.connect()) {
            // The account logs in as zed, without the spaces it was registered with.
            zed.login("zed", "zed", "home");
        }
    }

    @Test
    public void aTakenOrMissingUsernameIsRefused() throws Exception {
        try (XmppTestClient newcomer = TestServer.connect()) {
            newcomer.openStream();
            newcomer.send("<iq type='set' id='r1'><query xmlns='jabber:iq:register'>"
                    + "<username>alice</username><password>other</password></query></iq>");
            // alice already has an account, so registering her name again is refused.
            assertTrue(newcomer.reply("r1").contains("conflict"));
            newcomer.send("<iq type='set' id='r2'><query xmlns='jabber:iq:register'><password>x</password></query></iq>");
            // A set with no username element is refused as a bad request.
            assertTrue(newcomer.reply("r2").contains("bad-request"));
        }
    }

    @Test
    public void subscriptionIsApprovedByTheServer() throws Exception {
        try (XmppTestClient alice = TestServer.connect(); XmppTestClient bob = TestServer.connect()) {
            alice.login("alice", "alice", "home");
            alice.available();
            bob.login("bob", "bob", "home");
            bob.available();
            // Both sessions are available, so the approval and alice's presence can flow to bob.
            bob.send("<presence to='alice@localhost' type='subscribe'/>");
            // With autosubscribe on, the subscribed reply comes from alice's address although she
            // never sent it.
            assertTrue(bob.await("<presence[^>]*type=\"subscribed\"[^>]*>").contains("from=\"alice@localhost\""));
            // After approval, bob receives alice's presence from her home resource.
            bob.await("<presence[^>]*from=\"alice@localhost/home\"");
            bob.send("<iq type='get' id='g1'><query xmlns='jabber:iq:roster'/></iq>");
            // subscription to means bob sees alice's presence and she does not see his.
            assertTrue(hasItem(bob.result("g1"), "alice@localhost", "subscription=\"to\""));
            // alice is not asked
            assertFalse(alice.arrives("type=\"subscribe\"", 300));
        }
    }
}
