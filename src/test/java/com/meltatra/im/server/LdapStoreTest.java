/*
 * Keeps user data on the directory entries: an in-memory directory holds dave, erin and fred, and
 * the server is configured to store rosters, privacy lists and private XML there. Each test acts
 * through a normal client and then reads the stored attribute back with TestDirectory.stored to
 * check what reached the entry. fred starts with values already stored, so the tests can show that
 * they are read at login and replaced when written. gina's entry is deleted mid-session to make a
 * store fail.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.meltatra.im.server.TestDirectory.stored;
import static com.meltatra.im.server.XmppTestClient.hasItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rosters, privacy lists and private XML kept on the users' entries in the directory
 * (iim.userprops.store=ldap), with an in-memory directory.
 */
public class LdapStoreTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestDirectory.start();
        TestDirectory.addUser("dave", "dave");
        TestDirectory.addUser("erin", "erin");
        // settings a previous run left: private XML, sunmsgr properties and a news roster
        TestDirectory.addUser("fred", "fred", "sunimuserprivatesettings: [private_note]<note xmlns='test:notes'>old</note>",
                "sunimuserproperties: <sunmsgr xmlns='sun:xmpp:properties'/>",
                "sunimusernewsroster: <pubsub xmlns='http://jabber.org/protocol/pubsub'><affiliations>"
                + "<entity node='news' affiliation='subscriber' subscription='subscribed'/></affiliations></pubsub>");
        TestServer.start(TestDirectory.configure(TestServer.config(), true));
    }

    @AfterClass
    public static void stopDirectory() {
        TestDirectory.stop();
    }

    @Test
    public void rosterAndSubscriptionsAreKeptOnTheEntries() throws Exception {
        // Both users stay connected so the subscription handshake can go both ways.
        try (XmppTestClient dave = TestServer.connect(); XmppTestClient erin = TestServer.connect()) {
            dave.login("dave", "dave", "home");
            erin.login("erin", "erin", "home");
            dave.available();
            erin.available();
            // The roster item, with its name and Work group, is created before the subscription
            // request that updates it.
            dave.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='erin@localhost' name='Erin'><group>Work</group></item></query></iq>");
            dave.result("r1");
            dave.send("<presence to='erin@localhost' type='subscribe'/>");
            erin.await("<presence[^>]*type=\"subscribe\"");
            erin.send("<presence to='dave@localhost' type='subscribed'/>");
            // After erin approves, dave receives erin's available presence, which shows the
            // subscription took effect.
            dave.await("<presence[^>]*from=\"erin@localhost/home\"");
            dave.send("<iq type='get' id='r2'><query xmlns='jabber:iq:roster'/></iq>");
            assertTrue(dave.result("r2").matches("(?s).*jid=\"erin@localhost\".*<group>Work</group>.*"));
            // A one-way subscription is stored on both entries: dave's item for erin says to, and
            // erin's item for dave says from.
            assertTrue(hasItem(stored("dave", "sunimuserroster"), "erin@localhost", "subscription=\"to\""));
            assertTrue(hasItem(stored("erin", "sunimuserroster"), "dave@localhost", "subscription=\"from\""));
        }
    }

    @Test
    public void privacyListsAreKeptOnTheEntry() throws Exception {
        try (XmppTestClient erin = TestServer.connect()) {
            erin.login("erin", "erin", "privacy");
            erin.send("<iq type='set' id='v1'><query xmlns='jabber:iq:privacy'><list name='quiet'>"
                    + "<item type='jid' value='eve@localhost' action='deny' order='1'/></list></query></iq>");
            erin.result("v1");
            // Making quiet the default must also be saved, next to the list itself.
            erin.send("<iq type='set' id='v2'><query xmlns='jabber:iq:privacy'><default name='quiet'/></query></iq>");
            erin.result("v2");
            erin.send("<iq type='get' id='v3'><query xmlns='jabber:iq:privacy'><list name='quiet'/></query></iq>");
            assertTrue(erin.result("v3").contains("eve@localhost"));
            // Either order of the default marker and the list's content in the stored value is
            // accepted.
            assertTrue(stored("erin", "sunpresenceuserprivacy").matches("(?s).*<default name=\"quiet\"/>.*eve@localhost.*|.*eve@localhost.*<default name=\"quiet\"/>.*"));
        }
    }

    @Test
    public void privateXmlReplacesWhatTheEntryHeld() throws Exception {
        try (XmppTestClient fred = TestServer.connect()) {
            fred.login("fred", "fred", "home");
            // the stored news roster is read at login
            fred.available();
            // No error presence within 300 ms shows that the stored news roster was parsed.
            assertFalse(fred.arrives("<presence[^>]*type=\"error\"", 300));
            fred.send("<iq type='set' id='p1'><query xmlns='jabber:iq:private'><note xmlns='test:notes'>new</note></query></iq>");
            fred.result("p1");
            fred.send("<iq type='set' id='p2'><query xmlns='jabber:iq:private'>"
                    + "<sunmsgr xmlns='sun:xmpp:properties'><property name='sound'><value>off</value></property></sunmsgr></query></iq>");
            fred.result("p2");
            fred.send("<iq type='get' id='p3'><query xmlns='jabber:iq:private'><note xmlns='test:notes'/></query></iq>");
            assertTrue(fred.result("p3").contains(">new</note>"));
            // The whole stored value must be the bracketed tag and the new note, so the old note
            // was replaced, not appended; it comes back with double-quoted attributes.
            assertTrue(stored("fred", "sunimuserprivatesettings").matches("(?s)\\[private_note\\]<note xmlns=\"test:notes\">new</note>"));
            // The properties element is kept in its own attribute, separate from the private
            // notes.
            assertTrue(stored("fred", "sunimuserproperties").contains("<value>off</value>"));
        }
    }

    /** Private XML that the directory can't store is answered with an error, not as saved. */
    @Test
    public void privateXmlTheDirectoryRefusesIsAnError() throws Exception {
        // Added only for this test, because its entry is deleted below.
        TestDirectory.addUser("gina", "gina");
        try (XmppTestClient gina = TestServer.connect()) {
            gina.login("gina", "gina", "home");
            // Deleting the entry after login makes the next write to the directory fail.
            TestDirectory.directory.delete("uid=gina,ou=People,dc=example,dc=com");
            gina.send("<iq type='set' id='g1'><query xmlns='jabber:iq:private'><note xmlns='test:notes'>lost</note></query></iq>");
            // reply returns the answer to g1 whatever its type, so the error can be checked.
            assertTrue(gina.reply("g1").contains("type=\"error\""));
        }
    }
}
