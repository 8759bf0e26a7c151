/*
 * Tests the server's multi-user chat at muc.localhost over raw XMPP, on a server set up with an
 * extra user carol and an ACL for room creation. The helpers chain together: user logs in and goes
 * available, join enters a room and waits for the occupant's own presence, configure submits the
 * owner form, and presenceFrom picks out the next presence from a given occupant. All tests run on
 * the one server started for the class, each with rooms of its own names.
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
 * Conference rooms at muc.localhost with the shipped configuration (the file store) and an ACL
 * file that lets alice and bob, not carol, create rooms.
 */
public class GroupChatTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        // Opening in append mode adds carol, with password carol, after the users already in the
        // password file.
        try (FileWriter passwd = new FileWriter(conf.getProperty("iim_text.passwordfile"), true)) {
            passwd.write("carol:carol\n");
        }
        File acls = new File(TestServer.dir, "config/acls");
        acls.mkdirs();
        try (FileWriter acl = new FileWriter(new File(acls, "sysRoomsAdd.acl"))) {
            acl.write("u:alice\nu:bob\nd:false\n");
        }
        // The instance directory is set to the test directory, where config/acls was just written.
        conf.setProperty("iim.instancedir", TestServer.dir.getPath());
        TestServer.start(conf);
    }

    /** Logs in and sends available presence. */
    static XmppTestClient user(String name) throws Exception {
        XmppTestClient c = TestServer.connect();
        c.login(name, name, "home");
        c.available();
        return c;
    }

    /** The next presence from the occupant room/nick (whole element). */
    static String presenceFrom(XmppTestClient c, String occupant) throws Exception {
        // The lookahead requires the from attribute anywhere in the start tag; the element then
        // ends either self-closed or at the next </presence>.
        return c.await("<presence(?=[^>]*from=\"" + occupant + "\")[^>]*(?:/>|>.*?</presence>)");
    }

    /** Joins the room under the nick; returns the occupant's own presence from the room. */
    static String join(XmppTestClient c, String room, String nick) throws Exception {
        c.send("<presence to='" + room + "/" + nick + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        return c.await("<presence(?=[^>]*from=\"" + room + "/" + nick + "\").*?code=\"110\".*?</presence>");
    }

    /** Submits the room configuration form with the fields given (var, value, ...). */
    static void configure(XmppTestClient owner, String room, String... fields) throws Exception {
        // fields come in var and value pairs, and an odd count throws at fields[i + 1];
        // "membersonly", "1", "publicroom", "0" gives muc#roomconfig_membersonly = 1 and
        // muc#roomconfig_publicroom = 0.
        StringBuilder form = new StringBuilder("<iq type='set' id='conf' to='" + room + "'>"
                + "<query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>");
        for (int i = 0; i < fields.length; i += 2) {
            form.append("<field var='muc#roomconfig_" + fields[i] + "'><value>" + fields[i + 1] + "</value></field>");
        }
        owner.send(form + "</x></query></iq>");
        // Waits for the result to the form with id conf, so the server has answered before
        // configure returns.
        owner.result("conf");
    }

    @Test
    public void twoUsersInARoomExchangeMessagesAndLeaveAtLogout() throws Exception {
        try (XmppTestClient alice = user("alice"); XmppTestClient bob = user("bob")) {
            String created = join(alice, "team@muc.localhost", "Alice");
            // The first to enter a new room owns it as moderator, and code 201 marks the room as
            // just created.
            assertTrue(created, created.matches("(?s).*affiliation=\"owner\".*role=\"moderator\".*code=\"201\".*"));
            alice.send("<message to='team@muc.localhost' type='groupchat'><subject>Plans</subject></message>");
            alice.await("<subject>Plans</subject>");

            // bob joins without the muc element; the awaits that follow expect alice's presence,
            // then his own with code 110, then the subject.
            bob.send("<presence to='team@muc.localhost/Bob'/>");
            assertTrue(presenceFrom(bob, "team@muc.localhost/Alice").contains("affiliation=\"owner\""));
            assertTrue(bob.await("<presence.*?</presence>").matches("(?s).*from=\"team@muc.localhost/Bob\".*role=\"participant\".*code=\"110\".*"));
            assertTrue(bob.await("<message.*?</message>").contains("<subject>Plans</subject>"));
            // alice's copy of bob's presence carries bob's real address.
            assertTrue(presenceFrom(alice, "team@muc.localhost/Bob").contains("jid=\"bob@localhost/home\""));

            bob.send("<message to='team@muc.localhost' type='groupchat'><body>hello room</body></message>");
            String got = alice.await("<message.*?</message>");
            assertTrue(got, got.matches("(?s)(?=.*from=\"team@muc.localhost/Bob\")(?=.*type=\"groupchat\").*<body>hello room</body>.*"));
            // The sender gets his own groupchat message back as well.
            assertTrue(bob.await("<message.*?</message>").contains("hello room"));

            // A chat message to an occupant address goes to that occupant alone, from bob's room
            // address.
            bob.send("<message to='team@muc.localhost/Alice' type='chat'><body>just you</body></message>");
            assertTrue(alice.await("<message.*?</message>").matches("(?s)(?=.*from=\"team@muc.localhost/Bob\").*just you.*"));

            // a user not in the room may not speak in it
            try (XmppTestClient carol = user("carol")) {
                carol.send("<message to='team@muc.localhost' type='groupchat' id='m1'><body>let me in</body></message>");
                assertTrue(carol.await("<message[^>]*type=\"error\".*?</message>").contains("not-acceptable"));
            }

            // Presence unavailable with no address takes bob out of the room, which alice sees.
            bob.send("<presence type='unavailable'/>");
            assertTrue(presenceFrom(alice, "team@muc.localhost/Bob").contains("type=\"unavailable\""));
        }
    }

    @Test
    public void invitationToAMembersOnlyRoomAndADecline() throws Exception {
        try (XmppTestClient alice = user("alice"); XmppTestClient bob = user("bob"); XmppTestClient carol = user("carol")) {
            join(alice, "club@muc.localhost", "Alice");
            // The room is now members-only and not public, so carol, who is no member, is refused
            // with registration-required.
            configure(alice, "club@muc.localhost", "membersonly", "1", "publicroom", "0");
            carol.send("<presence to='club@muc.localhost/Carol'/>");
            assertTrue(carol.await("<presence[^>]*type=\"error\".*?</presence>").contains("registration-required"));

            alice.send("<message to='club@muc.localhost'><x xmlns='http://jabber.org/protocol/muc#user'>"
                    + "<invite to='bob@localhost'><reason>join us</reason></invite></x></message>");
            String invite = bob.await("<message.*?</message>");
            assertTrue(invite, invite.matches("(?s)(?=.*from=\"club@muc.localhost\").*<invite from=\"alice@localhost/home\"><reason>join us</reason>.*"));
            // The invitation made bob a member, so his join succeeds with that affiliation.
            assertTrue(join(bob, "club@muc.localhost", "Bob").contains("affiliation=\"member\""));

            alice.send("<message to='club@muc.localhost'><x xmlns='http://jabber.org/protocol/muc#user'>"
                    + "<invite to='carol@localhost'/></x></message>");
            carol.await("<invite from=");
            carol.send("<message to='club@muc.localhost'><x xmlns='http://jabber.org/protocol/muc#user'>"
                    + "<decline to='alice@localhost'><reason>busy</reason></decline></x></message>");
            // carol's decline reaches alice with carol's bare address as the decliner.
            assertTrue(alice.await("<message.*?</message>").matches("(?s).*<decline from=\"carol@localhost\"><reason>busy</reason>.*"));

            alice.send("<message to='club@muc.localhost'><x xmlns='http://jabber.org/protocol/muc#user'>"
                    + "<invite to='nobody@localhost'/></x></message>");
            // An invitation to a user the server does not know comes back to alice as an
            // item-not-found error.
            assertTrue(alice.await("<message[^>]*type=\"error\".*?</message>").contains("item-not-found"));
        }
    }

    @Test
    public void aVisitorMayNotSpeakInAModeratedRoomUntilGivenVoice() throws Exception {
        try (XmppTestClient alice = user("alice"); XmppTestClient bob = user("bob")) {
            join(alice, "stage@muc.localhost", "Alice");
            configure(alice, "stage@muc.localhost", "moderatedroom", "1");
            // In the moderated room bob enters as a visitor; his groupchat message is refused with
            // forbidden and does not reach alice within 300 ms.
            assertTrue(join(bob, "stage@muc.localhost", "Bob").contains("role=\"visitor\""));
            bob.send("<message to='stage@muc.localhost' type='groupchat'><body>may I?</body></message>");
            assertTrue(bob.await("<message[^>]*type=\"error\".*?</message>").contains("<forbidden"));
            assertFalse(alice.arrives("may I\\?", 300));

            // only a moderator changes roles
            bob.send("<iq type='set' id='a1' to='stage@muc.localhost'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                    + "<item nick='Alice' role='visitor'/></query></iq>");
            // A visitor trying to change a role gets not-allowed.
            assertTrue(bob.reply("a1").contains("not-allowed"));
            // As moderator, alice gives bob the participant role, and bob's presence in the room
            // then shows it.
            alice.send("<iq type='set' id='a2' to='stage@muc.localhost'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                    + "<item nick='Bob' role='participant'/></query></iq>");
            alice.result("a2");
            assertTrue(presenceFrom(bob, "stage@muc.localhost/Bob").contains("role=\"participant\""));
            bob.send("<message to='stage@muc.localhost' type='groupchat'><body>thanks</body></message>");
            assertTrue(alice.await("<message.*?</message>").contains("<body>thanks</body>"));

            // a ban throws bob out and keeps him out
            alice.send("<iq type='set' id='a3' to='stage@muc.localhost'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                    + "<item jid='bob@localhost' affiliation='outcast'/></query></iq>");
            alice.result("a3");
            // Code 301 on bob's unavailable presence marks the ban; as an outcast he is refused
            // with forbidden when he tries to rejoin.
            assertTrue(presenceFrom(bob, "stage@muc.localhost/Bob").matches("(?s)(?=.*type=\"unavailable\").*code=\"301\".*"));
            bob.send("<presence to='stage@muc.localhost/Bob'/>");
            assertTrue(bob.await("<presence[^>]*type=\"error\".*?</presence>").contains("<forbidden"));
        }
    }

    @Test
    public void theOccupantsHearOfAConfigurationChange() throws Exception {
        try (XmppTestClient alice = user("alice"); XmppTestClient bob = user("bob")) {
            join(alice, "desk@muc.localhost", "Alice");
            join(bob, "desk@muc.localhost", "Bob");
            configure(alice, "desk@muc.localhost", "moderatedroom", "1");
            String changed = bob.await("<message.*?</message>");
            // Code 104 on a groupchat message from the room tells occupants that the configuration
            // changed.
            assertTrue(changed, changed.matches("(?s)(?=.*from=\"desk@muc.localhost\")(?=.*type=\"groupchat\").*<status code=\"104\"/>.*"));
            // Submitting the same value again changes nothing, so no second 104 may arrive.
            configure(alice, "desk@muc.localhost", "moderatedroom", "1");
            assertFalse(bob.arrives("code=\"104\"", 300));
        }
    }

    @Test
    public void theAclDecidesWhoCreatesRooms() throws Exception {
        try (XmppTestClient alice = user("alice"); XmppTestClient carol = user("carol")) {
            // carol, who is not in the ACL, may not create a new room.
            carol.send("<presence to='carols@muc.localhost/Carol'/>");
            assertTrue(carol.await("<presence[^>]*type=\"error\".*?</presence>").contains("not-allowed"));
            join(alice, "open@muc.localhost", "Alice");
            // Joining a room that exists needs no ACL grant, but the nick Alice is taken, so carol
            // gets conflict; with her own nick she gets in as participant.
            carol.send("<presence to='open@muc.localhost/Alice'/>");
            assertTrue(carol.await("<presence[^>]*type=\"error\".*?</presence>").contains("conflict"));
            assertTrue(join(carol, "open@muc.localhost", "Carol").contains("role=\"participant\""));
        }
    }

    @Test
    public void publicRoomsAreFoundThroughDiscovery() throws Exception {
        try (XmppTestClient alice = user("alice")) {
            join(alice, "lab@muc.localhost", "Alice");
            join(alice, "library@muc.localhost", "Alice");
            join(alice, "hidden@muc.localhost", "Alice");
            // hidden is made non-public and named Hidden.
            configure(alice, "hidden@muc.localhost", "publicroom", "0", "roomname", "Hidden");
            alice.send("<iq type='get' id='d1' to='localhost'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
            // The server's own item list includes the conference service.
            assertTrue(alice.result("d1").contains("jid=\"muc.localhost\""));
            alice.send("<iq type='get' id='d2' to='muc.localhost'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
            String all = alice.result("d2");
            assertTrue(all, all.contains("jid=\"lab@muc.localhost\"") && all.contains("jid=\"library@muc.localhost\"")
                    && !all.contains("hidden@"));
            // node='lab*' narrows the list to rooms starting with lab, so library is left out.
            alice.send("<iq type='get' id='d3' to='muc.localhost'><query xmlns='http://jabber.org/protocol/disco#items' node='lab*'/></iq>");
            String found = alice.result("d3");
            assertTrue(found, found.contains("lab@muc.localhost") && !found.contains("library@"));
            // A hidden room still answers disco#info, with its name and the muc_hidden feature.
            alice.send("<iq type='get' id='d4' to='hidden@muc.localhost'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            assertTrue(alice.result("d4").matches("(?s)(?=.*category=\"conference\"[^>]*name=\"Hidden\")(?=.*var=\"muc_hidden\").*"));
            alice.send("<iq type='set' id='x1' to='lab@muc.localhost'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                    + "<destroy><reason>moved</reason></destroy></query></iq>");
            // Destroying lab sends alice, its occupant, unavailable presence carrying the destroy
            // reason; the test reads that presence before the iq result.
            assertTrue(presenceFrom(alice, "lab@muc.localhost/Alice").matches("(?s)(?=.*type=\"unavailable\").*<destroy[^>]*><reason>moved</reason>.*"));
            alice.result("x1");
            alice.send("<iq type='get' id='d5' to='lab@muc.localhost'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            // Once destroyed, the room answers disco#info with an error.
            assertTrue(alice.reply("d5").contains("type=\"error\""));
        }
    }
}
