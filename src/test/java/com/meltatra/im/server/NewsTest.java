/*
 * Exercises pubsub at pubsub.localhost using the shipped configuration, with carol added to the
 * password file. The pubsub helper wraps an operation in an iq to pubsub.localhost and returns the
 * answer matched by id. createWithBob creates a node as alice and sets its entity list to alice as
 * owner and bob with no affiliation. One test follows a node from creation through subscribe,
 * publish with its event, retract, unsubscribe, discovery and delete. The other checks refusals
 * from the create ACL and the node's whitelist, then opens both models through an owner configure
 * form.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * News channels at pubsub.localhost with the shipped configuration, whose sysTopicsAdd ACL lets
 * alice alone create channels.
 */
public class NewsTest {

    static final String PUBSUB = "<pubsub xmlns='http://jabber.org/protocol/pubsub'>";

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        // Append mode keeps alice and bob's shipped entries.
        try (FileWriter passwd = new FileWriter(conf.getProperty("iim_text.passwordfile"), true)) {
            passwd.write("carol:carol\n");
        }
        TestServer.start(conf);
    }

    /** Sends a pubsub request (the operation's XML) of the type given; returns the answer. */
    static String pubsub(XmppTestClient c, String id, String type, String operation) throws Exception {
        // The id is used only to pick out the answer, so each request in a test needs a distinct
        // one.
        c.send("<iq type='" + type + "' id='" + id + "' to='pubsub.localhost'>" + PUBSUB + operation + "</pubsub></iq>");
        return c.reply(id);
    }

    /** Creates the channel as alice, with bob in its list of entities. */
    static void createWithBob(XmppTestClient alice, String node) throws Exception {
        // Ids are built from the node name, c-daily and e-daily for node daily, so calls for
        // different nodes do not collide.
        assertTrue(pubsub(alice, "c-" + node, "set", "<create node='" + node + "'/>").contains("type=\"result\""));
        // Only alice and bob are listed, which leaves carol outside the node's whitelist.
        assertTrue(pubsub(alice, "e-" + node, "set", "<entities node='" + node + "'>"
                + "<entity jid='alice@localhost' affiliation='owner' subscription='none'/>"
                + "<entity jid='bob@localhost' affiliation='none' subscription='none'/></entities>").contains("type=\"result\""));
    }

    @Test
    public void aPublishedMessageReachesTheSubscriber() throws Exception {
        try (XmppTestClient alice = GroupChatTest.user("alice"); XmppTestClient bob = GroupChatTest.user("bob")) {
            createWithBob(alice, "daily");
            assertTrue(pubsub(bob, "s1", "set", "<subscribe node='daily' jid='bob@localhost'/>").contains("subscription=\"subscribed\""));
            // The affiliations query must list the daily node with bob subscribed.
            assertTrue(pubsub(bob, "s2", "get", "<affiliations/>").matches("(?s).*<entity[^>]*node=\"daily\"[^>]*subscription=\"subscribed\".*"));

            pubsub(alice, "p1", "set", "<publish node='daily'><item id='n1'>Rain at noon</item></publish>");
            String event = bob.await("<message.*?</message>");
            // The lookahead checks the sender anywhere in the message, while the rest requires the
            // item with its id and text.
            assertTrue(event, event.matches("(?s)(?=.*from=\"pubsub.localhost\").*<items node=\"daily\"><item id=\"n1\">Rain at noon</item>.*"));
            assertTrue(pubsub(bob, "i1", "get", "<items node='daily'/>").contains("<item id=\"n1\">Rain at noon</item>"));

            pubsub(alice, "r1", "set", "<retract node='daily'><item id='n1'/></retract>");
            assertTrue(bob.await("<message.*?</message>").contains("<retract id=\"n1\"/>"));
            // After the retract, fetching items no longer returns n1.
            assertFalse(pubsub(bob, "i2", "get", "<items node='daily'/>").contains("n1"));

            pubsub(bob, "u1", "set", "<unsubscribe node='daily' jid='bob@localhost'/>");
            pubsub(alice, "p2", "set", "<publish node='daily'><item id='n2'>Sun</item></publish>");
            // Unsubscribed, bob must receive nothing containing Sun within 300 ms.
            assertFalse(bob.arrives("Sun", 300));

            alice.send("<iq type='get' id='d1' to='pubsub.localhost'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
            // The disco items result lists the node alice created.
            assertTrue(alice.result("d1").contains("node=\"daily\""));
            assertTrue(pubsub(alice, "x1", "set", "<delete node='daily'/>").contains("type=\"result\""));
            // Once the node is deleted, fetching its items reports item-not-found.
            assertTrue(pubsub(bob, "i3", "get", "<items node='daily'/>").contains("item-not-found"));
        }
    }

    @Test
    public void theAclAndTheAccessModelDecideWhoMayDoWhat() throws Exception {
        try (XmppTestClient alice = GroupChatTest.user("alice"); XmppTestClient bob = GroupChatTest.user("bob");
                XmppTestClient carol = GroupChatTest.user("carol")) {
            // bob is not permitted by the create ACL, so his create is refused.
            assertTrue(pubsub(bob, "c1", "set", "<create node='bobs'/>").contains("<forbidden"));
            createWithBob(alice, "board");
            // Creating a node that already exists fails with conflict.
            assertTrue(pubsub(alice, "c2", "set", "<create node='board'/>").contains("<conflict"));
            // a whitelist: carol is not on it; bob may read but not publish
            assertTrue(pubsub(carol, "s1", "set", "<subscribe node='board' jid='carol@localhost'/>").contains("<forbidden"));
            assertTrue(pubsub(bob, "p1", "set", "<publish node='board'><item>mine</item></publish>").contains("<forbidden"));
            // Reading the entity list is refused to bob, who is not the owner.
            assertTrue(pubsub(bob, "g1", "get", "<entities node='board'/>").contains("<forbidden"));

            // The owner's configure form sets both the publish and the subscription model to Open,
            // which lifts the restrictions checked above.
            alice.send("<iq type='set' id='f1' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>"
                    + "<configure node='board'><x xmlns='jabber:x:data' type='submit'>"
                    + "<field var='publish_model'><value>Open</value></field>"
                    + "<field var='subscription_model'><value>Open</value></field></x></configure></pubsub></iq>");
            // result waits for the configuration to be acknowledged before carol tries again.
            alice.result("f1");
            assertTrue(pubsub(carol, "s2", "set", "<subscribe node='board' jid='carol@localhost'/>").contains("type=\"result\""));
            carol.send("<iq type='set' id='p2' to='pubsub.localhost'>" + PUBSUB + "<publish node='board'><item>from carol</item></publish></pubsub></iq>");
            // the event goes out before the answer, which names the item's new id
            assertTrue(carol.await("<message.*?</message>").contains("from carol"));
            // The id element in the answer is not empty, since the item was published without an
            // id.
            assertTrue(carol.result("p2").matches("(?s).*<publish node=\"board\"><item id=\"[^\"]+\"/>.*"));
        }
    }
}
