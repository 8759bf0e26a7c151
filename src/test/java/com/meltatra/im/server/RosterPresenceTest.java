/*
 * Starts one server for the class with the shipped file store, six extra users and a sysWatch ACL.
 * Against it, the tests check roster sets and removals, the roster pushes each side gets during
 * subscription handshakes, presence delivery at login and logout, probes, and refused requests.
 * Since await returns the next stanza matching its pattern, each test sends and waits in the order
 * in which the server delivers presences and pushes.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.meltatra.im.server.XmppTestClient.hasItem;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rosters, presence and subscriptions with the shipped configuration (the file store) and an
 * ACL file that keeps bob from watching others.
 */
public class RosterPresenceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        // Append mode keeps the accounts already in the password file and adds six more, each with
        // the password equal to the name.
        try (FileWriter passwd = new FileWriter(conf.getProperty("iim_text.passwordfile"), true)) {
            passwd.write("carol:carol\ndave:dave\nerin:erin\nfrank:frank\ngina:gina\nhank:hank\n");
        }
        File acls = new File(TestServer.dir, "config/acls");
        acls.mkdirs();
        try (FileWriter acl = new FileWriter(new File(acls, "sysWatch.acl"))) {
            // bob is left out of this list, and refusedSubscriptionsAndProbes expects his
            // subscribe to alice to be refused.
            acl.write("u:alice\nu:carol\nu:dave\nu:erin\nu:frank\nu:gina\nu:hank\nd:false\n");
        }
        // Points the instance folder at the test folder, which holds the config/acls folder made
        // above.
        conf.setProperty("iim.instancedir", TestServer.dir.getPath());
        TestServer.start(conf);
    }

    @Test
    public void rosterSetGetAndRemoveArePushedToTheOtherSessions() throws Exception {
        try (XmppTestClient home = TestServer.connect(); XmppTestClient work = TestServer.connect()) {
            home.login("alice", "alice", "home");
            work.login("alice", "alice", "work");
            home.available();
            work.available();
            home.send("<iq type='get' id='g0'><query xmlns='jabber:iq:roster'/></iq>");
            // alice starts this test with an empty roster.
            assertFalse(home.result("g0").contains("<item"));

            home.send("<iq type='set' id='s1'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='bob@localhost' name='Bob'><group>Friends</group></item></query></iq>");
            home.result("s1");
            // The set made from home is pushed to the other session, work, with its group.
            assertTrue(work.await("<iq[^>]*type=\"set\".*?</iq>").matches("(?s).*<item[^>]*jid=\"bob@localhost\".*<group>Friends</group>.*"));

            home.send("<iq type='get' id='g1'><query xmlns='jabber:iq:roster'/></iq>");
            String roster = home.result("g1");
            // A contact added by a roster set has subscription none until a subscribe handshake
            // takes place.
            assertTrue(hasItem(roster, "bob@localhost", "subscription=\"none\"") && roster.contains("<group>Friends</group>"));

            home.send("<iq type='set' id='s2'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='bob@localhost' subscription='remove'/></query></iq>");
            // The removal push to the requesting session is awaited before the result of its set.
            assertTrue(hasItem(home.await("<iq[^>]*type=\"set\".*?</iq>"), "bob@localhost", "subscription=\"remove\""));
            home.result("s2");
            home.send("<iq type='get' id='g2'><query xmlns='jabber:iq:roster'/></iq>");
            assertFalse(home.result("g2").contains("bob@localhost"));

            // every item of a set that removes several is removed
            home.send("<iq type='set' id='s3'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='x@localhost'/><item jid='y@localhost'/></query></iq>");
            // x and y are added first so the following set has two existing items to remove.
            home.result("s3");
            home.send("<iq type='set' id='s4'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='x@localhost' subscription='remove'/><item jid='y@localhost' subscription='remove'/></query></iq>");
            home.result("s4");
            home.send("<iq type='get' id='g3'><query xmlns='jabber:iq:roster'/></iq>");
            roster = home.result("g3");
            assertFalse(roster, roster.contains("x@localhost") || roster.contains("y@localhost"));
        }
    }

    @Test
    public void subscriptionUpdatesBothRosters() throws Exception {
        try (XmppTestClient carol = TestServer.connect(); XmppTestClient dave = TestServer.connect()) {
            carol.login("carol", "carol", "home");
            dave.login("dave", "dave", "home");
            carol.available();
            dave.available();

            carol.send("<presence to='dave@localhost' type='subscribe'/>");
            // carol's outgoing request shows up in her own roster push as ask subscribe.
            assertTrue(hasItem(carol.await("<iq[^>]*type=\"set\".*?</iq>"), "dave@localhost", "ask=\"subscribe\""));
            assertTrue(dave.await("<presence[^>]*type=\"subscribe\"[^>]*>").contains("from=\"carol@localhost\""));

            dave.send("<presence to='carol@localhost' type='subscribed'/>");
            assertTrue(carol.await("<presence[^>]*type=\"subscribed\"[^>]*>").contains("from=\"dave@localhost\""));
            // After approval, carol's item says to and, in the next line, dave's says from.
            assertTrue(hasItem(carol.await("<iq[^>]*type=\"set\".*?</iq>"), "dave@localhost", "subscription=\"to\""));
            assertTrue(hasItem(dave.await("<iq[^>]*type=\"set\".*?</iq>"), "carol@localhost", "subscription=\"from\""));
            // carol now sees dave
            carol.await("<presence[^>]*from=\"dave@localhost/home\"");

            // dave takes it back
            dave.send("<presence to='carol@localhost' type='unsubscribed'/>");
            // The pattern leaves the from quote open, so it matches with or without a resource.
            assertTrue(carol.await("<presence[^>]*type=\"unsubscribed\"[^>]*>").contains("from=\"dave@localhost"));
            // After dave withdraws his approval, both items drop back to none.
            assertTrue(hasItem(carol.await("<iq[^>]*type=\"set\".*?</iq>"), "dave@localhost", "subscription=\"none\""));
            assertTrue(hasItem(dave.await("<iq[^>]*type=\"set\".*?</iq>"), "carol@localhost", "subscription=\"none\""));
        }
    }

    @Test
    public void removingASubscribedContactEndsTheSubscription() throws Exception {
        try (XmppTestClient gina = TestServer.connect(); XmppTestClient hank = TestServer.connect()) {
            gina.login("gina", "gina", "home");
            hank.login("hank", "hank", "home");
            gina.available();
            hank.available();
            gina.send("<presence to='hank@localhost' type='subscribe'/>");
            // hank waits for the request before he approves, so the approval follows it.
            hank.await("<presence[^>]*type=\"subscribe\"");
            hank.send("<presence to='gina@localhost' type='subscribed'/>");
            // gina receiving hank's presence shows the subscription is in force before she removes
            // him.
            gina.await("<presence[^>]*from=\"hank@localhost/home\"");
            gina.send("<iq type='set' id='rm'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='hank@localhost' subscription='remove'/></query></iq>");
            // Removing a contact she subscribes to sends him an unsubscribe.
            assertTrue(hank.await("<presence[^>]*type=\"unsubscribe\"[^>]*>").contains("from=\"gina@localhost"));
            assertTrue(hasItem(gina.await("<iq[^>]*type=\"set\".*?</iq>"), "hank@localhost", "subscription=\"remove\""));
            gina.result("rm");
            hank.send("<iq type='get' id='g1'><query xmlns='jabber:iq:roster'/></iq>");
            // hank keeps gina on his roster, but his from subscription is gone.
            assertTrue(hasItem(hank.result("g1"), "gina@localhost", "subscription=\"none\""));
        }
    }

    @Test
    public void presenceReachesContactsAndLogoutSendsUnavailable() throws Exception {
        try (XmppTestClient erin = TestServer.connect()) {
            erin.login("erin", "erin", "desk");
            erin.available();
            try (XmppTestClient frank = TestServer.connect()) {
                frank.login("frank", "frank", "desk");
                frank.available();
                erin.send("<presence to='frank@localhost' type='subscribe'/>");
                frank.await("<presence[^>]*type=\"subscribe\"");
                frank.send("<presence to='erin@localhost' type='subscribed'/>");
                // The status text marks this directed presence apart from frank's broadcast
                // presence.
                frank.send("<presence to='erin@localhost'><status>directed</status></presence>");
                assertTrue(erin.await("<presence[^>]*>\\s*<status>directed").contains("from=\"frank@localhost/desk\""));
                // A second handshake in the other direction makes the subscription mutual.
                frank.send("<presence to='erin@localhost' type='subscribe'/>");
                erin.await("<presence[^>]*type=\"subscribe\"");
                erin.send("<presence to='frank@localhost' type='subscribed'/>");
                frank.await("<presence[^>]*type=\"subscribed\"");
                // erin's away status goes to frank, who now subscribes to her.
                erin.send("<presence><show>away</show></presence>");
                assertTrue(frank.await("<presence[^>]*from=\"erin@localhost/desk\".*?</presence>").contains("<show>away</show>"));
            }
            // frank's logout
            assertTrue(erin.await("<presence[^>]*from=\"frank@localhost/desk\"[^>]*>").contains("type=\"unavailable\""));
            try (XmppTestClient frank = TestServer.connect()) {
                frank.login("frank", "frank", "laptop");
                frank.send("<iq type='get' id='g0'><query xmlns='jabber:iq:roster'/></iq>");
                // The roster is fetched before presence is sent.
                frank.result("g0");
                frank.available();
                // the contacts' presence comes at login, and frank's goes to them
                assertTrue(frank.await("<presence[^>]*from=\"erin@localhost/desk\".*?</presence>").contains("<show>away</show>"));
                // frank's new laptop resource is announced to erin.
                erin.await("<presence[^>]*from=\"frank@localhost/laptop\"");
                // The probe carries an id, and the await matches the reply by that id.
                frank.send("<presence type='probe' to='erin@localhost/desk' id='p1'/>");
                assertTrue(frank.await("<presence[^>]*id=\"p1\".*?</presence>").contains("<show>away</show>"));

                // frank stops watching erin
                frank.send("<presence to='erin@localhost' type='unsubscribe'/>");
                assertTrue(erin.await("<presence[^>]*type=\"unsubscribe\"[^>]*>").contains("from=\"frank@localhost"));
                // Dropping the subscription to erin leaves from, since erin still watches frank.
                assertTrue(hasItem(frank.await("<iq[^>]*type=\"set\".*?</iq>"), "erin@localhost", "subscription=\"from\""));
                // a round trip: the server has done with frank's unsubscribe
                frank.send("<iq type='get' id='g1'><query xmlns='jabber:iq:roster'/></iq>");
                frank.result("g1");
                erin.send("<presence><status>gone</status></presence>");
                // erin's new status no longer reaches frank.
                assertFalse(frank.arrives("gone", 300));
            }
        }
    }

    @Test
    public void refusedSubscriptionsAndProbes() throws Exception {
        try (XmppTestClient bob = TestServer.connect(); XmppTestClient alice = TestServer.connect()) {
            bob.login("bob", "bob", "home");
            bob.available();
            alice.login("alice", "alice", "watched");
            alice.available();
            // the watch policy keeps bob from asking
            bob.send("<presence to='alice@localhost' type='subscribe'/>");
            // The ACL refuses bob's request with not-authorized.
            assertTrue(bob.await("<presence[^>]*type=\"error\".*?</presence>").contains("not-authorized"));
            assertFalse(alice.arrives("type=\"subscribe\"", 300));
            bob.send("<presence to='nobody@localhost' type='subscribe'/>");
            // For a user the server does not know, subscribe and probe are both answered with
            // item-not-found.
            assertTrue(bob.await("<presence[^>]*type=\"error\".*?</presence>").contains("item-not-found"));
            bob.send("<presence to='nobody@localhost' type='probe'/>");
            assertTrue(bob.await("<presence[^>]*type=\"error\".*?</presence>").contains("item-not-found"));
        }
    }
}
