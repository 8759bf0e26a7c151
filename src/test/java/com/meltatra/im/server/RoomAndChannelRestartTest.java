/*
 * Runs one scenario against two stores. It starts a server process, makes a persistent room with a
 * name and a member, creates a news channel with a subscriber and one item, then stops and
 * restarts the server and checks that all of it came back. The file-store test uses the default
 * config. The LDAP test runs a test directory holding alice and bob and points the server at it.
 * The first process is destroyed and waited for before the second starts from the same Properties.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/** A persistent room and a news channel stay over a restart, in the file and in the LDAP store. */
public class RoomAndChannelRestartTest {

    private static void keepRoomAndChannelOverRestart(Properties conf) throws Exception {
        // A separate process so the server can be stopped and started again within one test.
        Process server = TestServer.startProcess(conf);
        try (XmppTestClient alice = GroupChatTest.user("alice"); XmppTestClient bob = GroupChatTest.user("bob")) {
            GroupChatTest.join(alice, "kept@muc.localhost", "Alice");
            // The room name and persistence set here are what the disco#info check after the
            // restart looks for.
            GroupChatTest.configure(alice, "kept@muc.localhost", "persistentroom", "1", "roomname", "Kept room");
            alice.send("<iq type='set' id='m1' to='kept@muc.localhost'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                    + "<item jid='bob@localhost' affiliation='member'/></query></iq>");
            alice.result("m1");
            NewsTest.createWithBob(alice, "weekly");
            NewsTest.pubsub(bob, "s1", "set", "<subscribe node='weekly' jid='bob@localhost'/>");
            // Item w1 is published before the stop and has to be read back after it.
            NewsTest.pubsub(alice, "p1", "set", "<publish node='weekly'><item id='w1'>first</item></publish>");
        } finally {
            server.destroy();
            server.waitFor();
        }
        // The same conf is used, so the new process opens the same store.
        server = TestServer.startProcess(conf);
        try (XmppTestClient alice = GroupChatTest.user("alice"); XmppTestClient bob = GroupChatTest.user("bob")) {
            alice.send("<iq type='get' id='i1' to='kept@muc.localhost'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            // Two lookaheads let the name and the muc_persistent feature appear in either order.
            assertTrue(alice.result("i1").matches("(?s)(?=.*name=\"Kept room\")(?=.*var=\"muc_persistent\").*"));
            // alice, who created the room, is still its owner after the restart.
            assertTrue(GroupChatTest.join(alice, "kept@muc.localhost", "Alice").contains("affiliation=\"owner\""));
            assertTrue(GroupChatTest.join(bob, "kept@muc.localhost", "Bob").contains("affiliation=\"member\""));

            // The stored item is still listed after the restart.
            assertTrue(NewsTest.pubsub(bob, "i2", "get", "<items node='weekly'/>").contains("<item id=\"w1\">first</item>"));
            NewsTest.pubsub(alice, "p2", "set", "<publish node='weekly'><item id='w2'>second</item></publish>");
            // A new publish still reaches bob, so his subscription survived the restart.
            assertTrue(bob.await("<message.*?</message>").contains("<item id=\"w2\">second</item>"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void fileStoreKeepsRoomsAndChannels() throws Exception {
        keepRoomAndChannelOverRestart(TestServer.config());
    }

    @Test
    public void ldapStoreKeepsRoomsAndChannels() throws Exception {
        TestDirectory.start();
        try {
            TestDirectory.addUser("alice", "alice");
            TestDirectory.addUser("bob", "bob");
            keepRoomAndChannelOverRestart(TestDirectory.configure(TestServer.config(), true));
        } finally {
            TestDirectory.stop();
        }
    }
}
