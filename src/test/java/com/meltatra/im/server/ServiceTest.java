/*
 * Starts one server for the whole class with the agent on and a single external component
 * configured, then checks over plain client connections what it answers. The checks cover disco
 * info and items of the server, of the search service and of the component, whose disco reply the
 * test writes itself. They also cover disco of users, which is relayed to the user or refused with
 * item-not-found, the search form and a wildcard search, and the server version. The last check
 * refuses in-band registration and then shows that the account it asked for cannot log in.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's services with the shipped configuration and one component: discovery, user
 * search, software version, and in-band registration, which is off.
 */
public class ServiceTest {

    /**
     * Runs once before all tests, so every test shares this server, its accounts and its component
     * settings.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim_agent.enable", "true");
        // Component properties are keyed by the name listed in iim_server.components; the jid set
        // next is the address the component connects as and the one disco items must list.
        conf.setProperty("iim_server.components", "weather");
        conf.setProperty("weather.jid", "weather.localhost");
        conf.setProperty("weather.password", "secret");
        // The name is checked later as the name attribute of the component's disco item.
        conf.setProperty("weather.name", "Weather");
        conf.setProperty("weather.category", "headline");
        conf.setProperty("weather.type", "rss");
        TestServer.start(conf);
    }

    /** Connects the component weather.localhost (XEP-0114). */
    private static XmppTestClient component() throws Exception {
        XmppTestClient c = TestServer.connect();
        // A component stream uses the jabber:component:accept namespace and is addressed to the
        // component's own jid; no version attribute is sent.
        c.send("<?xml version='1.0'?><stream:stream to='weather.localhost' xmlns='jabber:component:accept'"
                + " xmlns:stream='http://etherx.jabber.org/streams'>");
        String header = c.await("<stream:stream[^>]*>");
        // Pulls the id attribute out of the server's stream header; (?s) lets .* cross line
        // breaks, and a header without an id would be left whole and make the handshake fail.
        String id = header.replaceAll("(?s).*\\sid=['\"]([^'\"]+)['\"].*", "$1");
        // The handshake value is the SHA-1 of the stream id followed by the component password
        // configured above, sent as lower-case hex.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((id + "secret").getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) reads the digest as a positive number and %040x pads it to 40 hex
        // digits, so a digest starting with a zero byte, which toString(16) would print as 38
        // digits, still gives the full 40.
        c.send("<handshake>" + String.format("%040x", new BigInteger(1, sha1)) + "</handshake>");
        // Success is an empty handshake element, accepted in either serialization.
        c.await("<handshake\\s*/>|<handshake></handshake>");
        return c;
    }

    @Test
    public void discoveryOfTheServerItsServicesAndComponents() throws Exception {
        // The component connects first, so it is already attached when alice asks for the server's
        // items.
        try (XmppTestClient weather = component(); XmppTestClient alice = TestServer.connect()) {
            alice.login("alice", "alice", "home");
            alice.send("<iq type='get' id='i1' to='localhost'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            // The two lookaheads require both the service identity and the version feature
            // anywhere in the reply, in any order.
            assertTrue(alice.result("i1").matches("(?s)(?=.*<identity[^>]*category=\"service\")(?=.*var=\"jabber:iq:version\").*"));
            alice.send("<iq type='get' id='i2' to='localhost'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
            String items = alice.result("i2");
            // The server writes attributes with double quotes although the requests use single
            // ones, so every pattern matches double quotes; items is passed as the failure
            // message.
            assertTrue(items, items.matches("(?s)(?=.*jid=\"search.localhost\")(?=.*jid=\"weather.localhost\"[^>]*name=\"Weather\").*"));
            alice.send("<iq type='get' id='i3' to='search.localhost'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            assertTrue(alice.result("i3").matches("(?s)(?=.*category=\"directory\")(?=.*var=\"jabber:iq:search\").*"));
            // a component answers for itself
            alice.send("<iq type='get' id='i4' to='weather.localhost'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            // The server forwards the query to the component and keeps alice's full JID, resource
            // included, as the sender.
            assertTrue(weather.await("<iq[^>]*id=\"i4\"[^>]*>").contains("from=\"alice@localhost/home\""));
            // The component's result is addressed to alice's full JID and must reach her with the
            // same id.
            weather.send("<iq type='result' id='i4' from='weather.localhost' to='alice@localhost/home'><query xmlns='http://jabber.org/protocol/disco#info'>"
                    + "<identity category='headline' type='rss'/></query></iq>");
            assertTrue(alice.result("i4").contains("category=\"headline\""));
        }
    }

    @Test
    public void discoveryOfAUserGoesToTheUser() throws Exception {
        try (XmppTestClient alice = TestServer.connect(); XmppTestClient bob = TestServer.connect()) {
            alice.login("alice", "alice", "desk");
            bob.login("bob", "bob", "home");
            // bob announces himself available before alice addresses his full JID.
            bob.available();
            alice.send("<iq type='get' id='u1' to='bob@localhost/home'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            assertTrue(bob.await("<iq[^>]*id=\"u1\"[^>]*>").contains("from=\"alice@localhost/desk\""));
            bob.send("<iq type='result' id='u1' to='alice@localhost/desk'><query xmlns='http://jabber.org/protocol/disco#info'>"
                    + "<identity category='client' type='pc'/></query></iq>");
            assertTrue(alice.result("u1").contains("category=\"client\""));
            // A bare JID of an account that does not exist gets an error answer from the server
            // itself.
            alice.send("<iq type='get' id='u2' to='nobody@localhost'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            assertTrue(alice.reply("u2").contains("item-not-found"));
        }
    }

    @Test
    public void searchOffersItsFormAndFindsUsersOfTheRealm() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            alice.login("alice", "alice", "search");
            alice.send("<iq type='get' id='s1' to='search.localhost'><query xmlns='jabber:iq:search'/></iq>");
            // The form must offer the nick field and then the email field.
            assertTrue(alice.result("s1").matches("(?s).*<nick\\s*/>.*<email\\s*/>.*"));
            // The trailing * is a wildcard: bob's account must be found, and alice, the one
            // searching, must not appear.
            alice.send("<iq type='set' id='s2' to='search.localhost'><query xmlns='jabber:iq:search'><nick>bo*</nick></query></iq>");
            String found = alice.result("s2");
            assertTrue(found, found.contains("<item jid=\"bob@localhost\">") && !found.contains("jid=\"alice@localhost\""));
            // A nick of only whitespace is answered with an error.
            alice.send("<iq type='set' id='s3' to='search.localhost'><query xmlns='jabber:iq:search'><nick> </nick></query></iq>");
            assertTrue(alice.reply("s3").contains("type=\"error\""));
        }
    }

    @Test
    public void versionOfTheServerAndOfAnUnknownUser() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            alice.login("alice", "alice", "version");
            alice.send("<iq type='get' id='v1' to='localhost'><query xmlns='jabber:iq:version'/></iq>");
            // Both name and version must be non-empty.
            assertTrue(alice.result("v1").matches("(?s).*<name>[^<]+</name>.*<version>[^<]+</version>.*"));
            alice.send("<iq type='get' id='v2' to='nobody@localhost'><query xmlns='jabber:iq:version'/></iq>");
            assertTrue(alice.reply("v2").contains("item-not-found"));
        }
    }

    @Test
    public void registrationIsRefusedWhenDisabled() throws Exception {
        try (XmppTestClient newcomer = TestServer.connect()) {
            // Only the stream is opened, without logging in, so the register requests below come
            // from an unauthenticated client and carry no to address.
            newcomer.openStream();
            newcomer.send("<iq type='get' id='r1'><query xmlns='jabber:iq:register'/></iq>");
            assertTrue(newcomer.reply("r1").contains("not-allowed"));
            newcomer.send("<iq type='set' id='r2'><query xmlns='jabber:iq:register'>"
                    + "<username>zoe</username><password>zoe</password></query></iq>");
            assertTrue(newcomer.reply("r2").contains("not-allowed"));
        }
        // A fresh connection tries the credentials the refused set request carried; a SASL failure
        // shows no account was created.
        try (XmppTestClient zoe = TestServer.connect()) {
            zoe.openStream();
            assertTrue(zoe.saslPlain("zoe", "zoe").startsWith("<failure"));
        }
    }
}
