/*
 * Starts the server with three more users in the password file and an ACL file under the instance
 * directory that names alice, bob, dave and erin for saving user settings. Tests cover an active
 * list blocking messages and presence, a default list becoming active in a new session, errors the
 * privacy handler returns, private XML storage, and the settings policy refusing carol's private
 * set while reporting itself through a policy query.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Privacy lists, private XML storage and the policy checks behind them, with the shipped
 * configuration (the file store) and ACL files that keep carol from changing her settings.
 */
public class PrivacyTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        try (FileWriter passwd = new FileWriter(conf.getProperty("iim_text.passwordfile"), true)) {
            // Appended to the shipped file, so alice and bob keep their entries.
            passwd.write("carol:carol\ndave:dave\nerin:erin\n");
        }
        File acls = new File(TestServer.dir, "config/acls");
        acls.mkdirs();
        try (FileWriter acl = new FileWriter(new File(acls, "sysSaveUserSettings.acl"))) {
            // Names alice, bob, dave and erin and ends with d:false; carol is not named and is the
            // user the policy test expects to be refused.
            acl.write("u:alice\nu:bob\nu:dave\nu:erin\nd:false\n");
        }
        // Points the instance directory at the test directory, where config/acls was just created.
        conf.setProperty("iim.instancedir", TestServer.dir.getPath());
        TestServer.start(conf);
    }

    /**
     * Denies bob by JID at order 1; the allow item at order 2, with no type, lets everyone else
     * through.
     */
    private static final String BLOCK_BOB = "<iq type='set' id='l1'><query xmlns='jabber:iq:privacy'><list name='nobob'>"
            + "<item type='jid' value='bob@localhost' action='deny' order='1'/>"
            + "<item action='allow' order='2'/></list></query></iq>";

    @Test
    public void activeListBlocksMessagesAndPresence() throws Exception {
        try (XmppTestClient alice = TestServer.connect(); XmppTestClient bob = TestServer.connect();
                XmppTestClient carol = TestServer.connect()) {
            alice.login("alice", "alice", "home");
            bob.login("bob", "bob", "home");
            carol.login("carol", "carol", "home");
            alice.available();
            alice.send(BLOCK_BOB);
            // the names of the lists changed are pushed to the available sessions
            assertTrue(alice.await("<iq[^>]*type=\"set\".*?</iq>").contains("<list name=\"nobob\"/>"));
            alice.result("l1");
            alice.send("<iq type='get' id='l2'><query xmlns='jabber:iq:privacy'><list name='nobob'/></query></iq>");
            assertTrue(alice.result("l2").contains("value=\"bob@localhost\""));
            // Making nobob active in this session is what starts the blocking checked below.
            alice.send("<iq type='set' id='l3'><query xmlns='jabber:iq:privacy'><active name='nobob'/></query></iq>");
            alice.result("l3");

            bob.send("<message to='alice@localhost/home' type='chat'><body>from bob</body></message>");
            carol.send("<message to='alice@localhost/home' type='chat'><body>from carol</body></message>");
            assertTrue(alice.await("<message.*?</message>").contains("from carol"));
            // carol's message has already arrived, yet nothing from bob appears within 500 ms.
            assertFalse(alice.arrives("from bob", 500));
            // alice's presence does not go out to bob
            bob.send("<presence type='probe' to='alice@localhost' id='p1'/>");
            carol.send("<presence type='probe' to='alice@localhost' id='p2'/>");
            // carol's probe is answered, so the probes have been handled, while bob gets no answer
            // within 500 ms.
            carol.await("<presence[^>]*id=\"p2\"");
            assertFalse(bob.arrives("<presence[^>]*id=\"p1\"", 500));

            alice.send("<iq type='get' id='l4'><query xmlns='jabber:iq:privacy'/></iq>");
            // Either order of the active and list elements is accepted.
            assertTrue(alice.result("l4").matches("(?s).*<active name=\"nobob\"/>.*<list name=\"nobob\"/>.*|.*<list name=\"nobob\"/>.*<active name=\"nobob\"/>.*"));
        }
    }

    @Test
    public void defaultListIsActiveInANewSession() throws Exception {
        try (XmppTestClient bob = TestServer.connect()) {
            bob.login("bob", "bob", "desk");
            bob.available();
            try (XmppTestClient dave = TestServer.connect()) {
                dave.login("dave", "dave", "home");
                dave.available();
                // bob subscribes and dave approves, so dave's later presence is due to go to bob.
                bob.send("<presence to='dave@localhost' type='subscribe'/>");
                dave.await("<presence[^>]*type=\"subscribe\"");
                dave.send("<presence to='bob@localhost' type='subscribed'/>");
                bob.await("<presence[^>]*from=\"dave@localhost/home\"");
                dave.send(BLOCK_BOB);
                dave.result("l1");
                // Setting nobob as the default is what carries it into dave's next session.
                dave.send("<iq type='set' id='d1'><query xmlns='jabber:iq:privacy'><default name='nobob'/></query></iq>");
                dave.result("d1");
            }
            try (XmppTestClient dave = TestServer.connect()) {
                dave.login("dave", "dave", "phone");
                dave.send("<iq type='get' id='d2'><query xmlns='jabber:iq:privacy'/></iq>");
                // The two lookaheads require both default and active, in either order.
                assertTrue(dave.result("d2").matches("(?s)(?=.*<default name=\"nobob\"/>)(?=.*<active name=\"nobob\"/>).*"));
                dave.available();
                // bob, subscribed to dave, is told dave is unavailable
                assertTrue(bob.await("<presence[^>]*from=\"dave@localhost/phone\"[^>]*>").contains("type=\"unavailable\""));
                bob.send("<message to='dave@localhost' type='chat'><body>hi dave</body></message>");
                assertFalse(dave.arrives("hi dave", 500));
            }
        }
    }

    @Test
    public void privacyRequestsTheHandlerRefuses() throws Exception {
        try (XmppTestClient erin = TestServer.connect(); XmppTestClient other = TestServer.connect()) {
            erin.login("erin", "erin", "home");
            // A second session for erin, needed to hold a list active in another session.
            other.login("erin", "erin", "work");
            erin.send("<iq type='set' id='e1'><query xmlns='jabber:iq:privacy'><active name='nosuch'/></query></iq>");
            // Activating a list that does not exist.
            assertTrue(erin.reply("e1").contains("item-not-found"));
            erin.send("<iq type='set' id='e2'><query xmlns='jabber:iq:privacy'><active name='a'/><default name='a'/></query></iq>");
            // Setting active and default in one request is refused.
            assertTrue(erin.reply("e2").contains("bad-request"));
            // a list active in another session cannot be removed
            erin.send(BLOCK_BOB);
            erin.result("l1");
            // The other session activates nobob, so erin's attempt to remove it with an empty list
            // conflicts.
            other.send("<iq type='set' id='e3'><query xmlns='jabber:iq:privacy'><active name='nobob'/></query></iq>");
            other.result("e3");
            erin.send("<iq type='set' id='e4'><query xmlns='jabber:iq:privacy'><list name='nobob'/></query></iq>");
            assertTrue(erin.reply("e4").contains("conflict"));
        }
    }

    @Test
    public void privateXmlIsStoredAndReadBack() throws Exception {
        try (XmppTestClient bob = TestServer.connect()) {
            bob.login("bob", "bob", "notes");
            bob.send("<iq type='set' id='p1'><query xmlns='jabber:iq:private'><note xmlns='test:notes'>remember</note></query></iq>");
            bob.result("p1");
            // A second element under a different namespace, stored next to the note.
            bob.send("<iq type='set' id='p2'><query xmlns='jabber:iq:private'>"
                    + "<sunmsgr xmlns='sun:xmpp:properties'><property name='sound'><value>off</value></property></sunmsgr></query></iq>");
            bob.result("p2");
            bob.send("<iq type='get' id='p3'><query xmlns='jabber:iq:private'><note xmlns='test:notes'/></query></iq>");
            assertTrue(bob.result("p3").contains(">remember</note>"));
            bob.send("<iq type='get' id='p4'><query xmlns='jabber:iq:private'><sunmsgr xmlns='sun:xmpp:properties'/></query></iq>");
            assertTrue(bob.result("p4").contains("<value>off</value>"));
            bob.send("<iq type='get' id='p5'><query xmlns='jabber:iq:private'><other xmlns='test:none'/></query></iq>");
            // An element that was never stored comes back as the same empty element that was asked
            // for, with optional whitespace before the closing slash.
            assertTrue(bob.result("p5").matches("(?s).*<other xmlns=\"test:none\"\\s*/>.*"));
        }
    }

    @Test
    public void settingsPolicyRefusesPrivateSetAndIsReported() throws Exception {
        try (XmppTestClient carol = TestServer.connect()) {
            carol.login("carol", "carol", "home");
            carol.send("<iq type='set' id='c1'><query xmlns='jabber:iq:private'><note xmlns='test:notes'>x</note></query></iq>");
            // carol's set is refused by the settings ACL.
            assertTrue(carol.reply("c1").contains("not-authorized"));
            carol.send("<iq type='get' id='c2'><query xmlns='jabber:iq:private'><sunmsgrpolicy xmlns='sun:xmpp:properties'/></query></iq>");
            // The policy query reports allow_settings_changes as false for carol.
            assertTrue(carol.result("c2").matches("(?s).*<property name=\"allow_settings_changes\"><value>false</value>.*"));
            carol.send("<iq type='get' id='c3'><query xmlns='jabber:iq:private'><note xmlns='test:notes'/></query></iq>");
            // The refused set stored nothing, so the note does not come back with the text x.
            assertFalse(carol.result("c3").contains(">x</note>"));
        }
    }
}
