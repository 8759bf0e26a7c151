/*
 * Runs two servers from a.conf and b.conf, b.localhost in a child process and a.localhost in this
 * JVM, each pointed at the other's port, and checks what crosses between them. startServers reads
 * both configurations first, because each server needs the other's port, then starts b and finally
 * a. usersOfTwoServersChatAndSubscribe follows directed presence, discovery, messages and a
 * subscription across the link. The other test checks that a stream claiming to be b, with a key b
 * does not confirm, is cut off and its message never reaches the user.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two federated servers as the README runs them, with the shipped a.conf and b.conf:
 * a.localhost in this JVM and b.localhost as a program of its own (the server keeps its
 * state in statics, one server to a JVM), each told the other's loopback port.
 */
public class FederationTest {
    private static int portA, portB;
    private static Process serverB;

    @BeforeClass
    public static void startServers() throws Exception {
        // TestServer.port and dir are read right after each config call, and a's values are set
        // back before a starts, so a does not start with what b's config left there.
        Properties a = TestServer.config("004_server/config/a.conf");
        portA = TestServer.port;
        File dirA = TestServer.dir;
        Properties b = TestServer.config("004_server/config/b.conf");
        portB = TestServer.port;
        a.setProperty("b.host", "localhost:" + portB);
        b.setProperty("a.host", "localhost:" + portA);
        // b is started first as a process of its own; stopServerB destroys it after the class.
        serverB = TestServer.startProcess(b);
        TestServer.port = portA;
        TestServer.dir = dirA;
        TestServer.start(a);
    }

    @AfterClass
    public static void stopServerB() {
        serverB.destroy();
    }

    @Test
    public void usersOfTwoServersChatAndSubscribe() throws Exception {
        try (XmppTestClient alice = new XmppTestClient(portA); XmppTestClient bob = new XmppTestClient(portB)) {
            alice.login("alice", "alice", "home");
            bob.login("bob", "bob", "work");
            alice.available();
            bob.available();
            alice.send("<presence to='bob@b.localhost'><status>directed</status></presence>");
            // Presence sent straight to bob on b reaches him with alice's full address on a.
            assertTrue(bob.await("<presence[^>]*>\\s*<status>directed").contains("from=\"alice@a.localhost/home\""));
            // b answers for itself: it lists its own peer a, where a would list b
            alice.send("<iq type='get' id='d1' to='b.localhost'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
            assertTrue(alice.result("d1").contains("jid=\"a.localhost\""));
            // An iq to a domain neither server serves comes back as a service-unavailable error.
            alice.send("<iq type='get' id='v9' to='nowhere.invalid'><query xmlns='jabber:iq:version'/></iq>");
            assertTrue(alice.reply("v9").contains("service-unavailable"));
            alice.send("<message to='bob@b.localhost'><body>hello from a</body></message>");
            assertTrue(bob.await("<message.*?</message>").matches("(?s)(?=.*from=\"alice@a.localhost/home\").*hello from a.*"));
            bob.send("<message to='alice@a.localhost/home' type='chat'><body>hello from b</body></message>");
            assertTrue(alice.await("<message.*?</message>").matches("(?s)(?=.*from=\"bob@b.localhost/work\").*hello from b.*"));

            // bob goes into alice's roster before she asks to subscribe, so the later roster query
            // has an item to show.
            alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@b.localhost'/></query></iq>");
            alice.result("r1");
            alice.send("<presence to='bob@b.localhost' type='subscribe'/>");
            assertTrue(bob.await("<presence[^>]*type=\"subscribe\"[^>]*>").contains("from=\"alice@a.localhost"));
            bob.send("<presence to='alice@a.localhost' type='subscribed'/>");
            bob.send("<presence><show>away</show></presence>");
            // no roster push from b: alice's roster is a's
            assertTrue(alice.await("<iq[^>]*>|<presence[^>]*type=\"subscribed\"[^>]*>").startsWith("<presence"));
            alice.await("<presence[^>]*from=\"bob@b.localhost/work\"[^>]*>\\s*<show>away</show>");
            alice.send("<iq type='get' id='r2'><query xmlns='jabber:iq:roster'/></iq>");
            // After bob's subscribed, alice's item for him reads subscription "to".
            assertTrue(XmppTestClient.hasItem(alice.result("r2"), "bob@b.localhost", "subscription=\"to\""));
            try (XmppTestClient phone = new XmppTestClient(portB)) {
                phone.login("bob", "bob", "phone");
                phone.available();
                // A second resource of bob is seen by alice, first as plain available presence,
                // then with its away.
                alice.await("<presence[^>]*from=\"bob@b.localhost/phone\"[^>]*/>");
                phone.send("<presence><show>away</show></presence>");
                alice.await("<presence[^>]*from=\"bob@b.localhost/phone\"[^>]*>\\s*<show>away</show>");
            }
            // subscribed both ways, each presence reaches the other side once
            bob.send("<presence to='alice@a.localhost' type='subscribe'/>");
            alice.await("<presence[^>]*type=\"subscribe\"[^>]*>");
            alice.send("<presence to='bob@b.localhost' type='subscribed'/>");
            bob.await("<presence[^>]*type=\"subscribed\"[^>]*>");
            alice.send("<presence><status>once</status></presence>");
            bob.await("<status>once</status>");
            // A second copy within a second would mean the presence crossed twice.
            assertFalse(bob.arrives("<status>once</status>", 1000));
            bob.send("<presence><status>back</status></presence>");
            alice.await("<status>back</status>");
            assertFalse(alice.arrives("<status>back</status>", 1000));
        }
    }

    @Test
    public void aServerWhoseKeyTheClaimedDomainDoesNotConfirmIsRefused() throws Exception {
        try (XmppTestClient forger = new XmppTestClient(portA); XmppTestClient alice = new XmppTestClient(portA)) {
            alice.login("alice", "alice", "desk");
            alice.available();
            // The forger opens a server stream claiming to be b.localhost and sends a dialback
            // result with a key b never gave, followed by a message in bob's name.
            forger.send("<?xml version='1.0'?><stream:stream to='a.localhost' from='b.localhost' xmlns='jabber:server'"
                    + " xmlns:db='jabber:server:dialback' xmlns:stream='http://etherx.jabber.org/streams'>");
            forger.await("<stream:stream[^>]*>");
            forger.send("<db:result from='b.localhost' to='a.localhost'>not-a-key-of-b</db:result>"
                    + "<message from='bob@b.localhost/x' to='alice@a.localhost'><body>intruder</body></message>");
            // a answers the forged result with type invalid and closes the stream; the message
            // sent along must not reach alice within a second.
            assertTrue(forger.await("<db:result[^>]*>").contains("type=\"invalid\""));
            forger.await("</stream:stream>");
            assertFalse(alice.arrives("intruder", 1000));
        }
    }
}
