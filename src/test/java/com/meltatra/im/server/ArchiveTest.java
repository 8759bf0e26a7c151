/*
 * Starts the server with two archive providers, one writing log/msg.log under the test directory
 * and one posting SOIF documents over HTTP to a receiver on a free local port. The tests then
 * drive chat, room, private room and news traffic and look for it in the outputs. No output is
 * checked right after sending: each check goes through waitFor, which rereads the file until a
 * pattern matches. All tests share one server and so one log file, so every pattern looks for text
 * of its own test anywhere in the file rather than matching the whole file.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.portal.search.SubmitReceiver;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message archives of the README: ExampleArchiveProvider's file, and IMPSArchive's
 * submissions to the portal search server, here the receiver that stands in for it.
 */
public class ArchiveTest {

    private static HttpServer portal;
    private static File submissions;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        submissions = new File(TestServer.dir, "submissions.soif");
        // Port 0 lets the receiver take any free port, which is read back from portal.getAddress()
        // to build the search URL.
        portal = SubmitReceiver.start(0, submissions);
        // Both providers are given as one comma-separated value, so every message goes to the file
        // and to the search submissions.
        conf.setProperty("iim_server.msg_archive.provider",
                "com.meltatra.im.server.ExampleArchiveProvider,com.meltatra.im.server.IMPSArchive");
        conf.setProperty("iim_arch.portal.search", "http://localhost:" + portal.getAddress().getPort() + "/portal/search");
        conf.setProperty("iim_arch.submit_timer", "1");
        TestServer.start(conf);
    }

    @AfterClass
    public static void stopReceiver() {
        portal.stop(0);
    }

    private static void chat(String body) throws Exception {
        try (XmppTestClient alice = TestServer.connect(); XmppTestClient bob = TestServer.connect()) {
            alice.login("alice", "alice", "home");
            bob.login("bob", "bob", "home");
            bob.available();
            // The id is derived from the body's hashCode, so calls with different bodies send
            // different ids. Awaiting the body at bob shows the message has passed the server
            // before both clients close.
            alice.send("<message to='bob@localhost/home' type='chat' id='m-" + body.hashCode() + "'><body>" + body + "</body></message>");
            bob.await(body);
        }
    }

    /** Waits until the file holds something that matches regex; returns its content. */
    private static String waitFor(File file, String regex) throws Exception {
        // 100 tries with 100 ms sleeps allow about ten seconds. DOTALL lets "." cross the CRLF
        // line ends the archive writes, and find() accepts a match anywhere in the file.
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (Pattern.compile(regex, Pattern.DOTALL).matcher(content).find()) return content;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + regex + " in " + file);
    }

    @Test
    public void aChatMessageIsWrittenToTheArchiveFile() throws Exception {
        chat("for the file");
        String log = waitFor(new File(TestServer.dir, "log/msg.log"), "for the file");
        // Each archived message is laid out as CRLF-ended From, To and Content-type headers, then
        // the body, then a line holding only a dot. The pattern checks that layout around this
        // body.
        assertTrue(log, log.matches("(?s).*From: alice@localhost/home\r\nTo: bob@localhost/home\r\n.*"
                + "Content-type: text/plain\r\nfor the file\r\n\\.\r\n.*"));
    }

    @Test
    public void aRoomMessageIsWrittenToTheArchiveFile() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            alice.login("alice", "alice", "home");
            alice.available();
            GroupChatTest.join(alice, "archived@muc.localhost", "Alice");
            alice.send("<message to='archived@muc.localhost' type='groupchat' id='r1'><body>for the room</body></message>");
            // Awaiting its own text shows the room echoed the message, so it was routed before the
            // client closes.
            alice.await("for the room");
        }
        String log = waitFor(new File(TestServer.dir, "log/msg.log"), "for the room");
        // A room message comes after a MESSAGE event line naming the sender, with any text in
        // angle brackets, and the room, followed by an Access list. After that comes the same
        // From/To layout as a chat.
        assertTrue(log, log.matches("(?s).* MESSAGE\\(alice@localhost/home <[^>]*>,archived@muc.localhost\\)\r\n Access list.*"
                + "From: alice@localhost/home\r\nTo: archived@muc.localhost\r\n.*for the room\r\n\\.\r\n.*"));
    }

    @Test
    public void roomEventsAreWrittenToTheArchiveFile() throws Exception {
        String room = "events@muc.localhost";
        try (XmppTestClient alice = GroupChatTest.user("alice"); XmppTestClient bob = GroupChatTest.user("bob")) {
            GroupChatTest.join(alice, room, "Alice");
            // The invite goes through the room, so bob gets it as a message from the room. The log
            // pattern expects that message between the two JOIN events.
            alice.send("<message to='" + room + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='bob@localhost'/></x></message>");
            bob.await("<invite from=");
            GroupChatTest.join(bob, room, "Bob");
            // Addressed as room/nick, so the archive records it as sent to that full occupant
            // address.
            bob.send("<message to='" + room + "/Alice' type='chat' id='pm1'><body>between us</body></message>");
            alice.await("between us");
            bob.send("<presence to='" + room + "/Bob' type='unavailable'/>");
            // Waiting until alice sees bob leave puts bob's LEFT event in the log before both
            // sessions close, and so before alice's LEFT and CLOSE events and bob's LOGOUT.
            GroupChatTest.presenceFrom(alice, room + "/Bob");
        }
        // the room's events in their order, and bob's logout after he left the room
        waitFor(new File(TestServer.dir, "log/msg.log"), "^(?=.*" + event("OPEN", "alice", room) + ".*" + event("JOIN", "alice", room)
                + ".*From: events@muc.localhost\r\nTo: bob@localhost.*" + event("JOIN", "bob", room)
                + ".*From: bob@localhost/home\r\nTo: events@muc.localhost/Alice\r\n.*between us.*" + event("LEFT", "bob", room)
                + ".*" + event("LEFT", "alice", room) + ".*" + event("CLOSE", "alice", room) + ")"
                + "(?=.*" + event("LEFT", "bob", room) + ".* LOGOUT\\(bob@localhost <)");
    }

    /** An event of the user in the room as ExampleArchiveProvider writes it, as a regular expression. */
    private static String event(String type, String user, String room) {
        return " " + type + "\\(" + user + "@localhost <[^>]*>," + room + "\\)";
    }

    @Test
    public void aNewsMessageIsWrittenToTheArchiveFile() throws Exception {
        try (XmppTestClient alice = GroupChatTest.user("alice")) {
            // The node must be created with a result reply before item n1 can be published to it.
            assertTrue(NewsTest.pubsub(alice, "c1", "set", "<create node='archived'/>").contains("type=\"result\""));
            NewsTest.pubsub(alice, "p1", "set", "<publish node='archived'><item id='n1'>news for the file</item></publish>");
        }
        String log = waitFor(new File(TestServer.dir, "log/msg.log"), "news for the file");
        // A news entry starts with a News Message Received line and one or more LF characters.
        // CRLF headers follow, with the channel address archived@localhost as To and the item id
        // as Message-Id.
        assertTrue(log, log.matches("(?s).*News Message Received\n+From: alice@localhost/home\r\nTo: archived@localhost\r\n"
                + "Message-Id: n1\r\n.*news for the file\r\n\\.\r\n.*"));
    }

    @Test
    public void aChatMessageIsSubmittedToThePortalSearchServer() throws Exception {
        chat("for the portal");
        waitFor(submissions, "for the portal");
        SOIFInputStream in = new SOIFInputStream(submissions.getPath());
        SOIF document;
        // The loop has no body: its condition reads records in order until the first DOCUMENT
        // whose Full-Text holds the text, leaving that record in document.
        while (!(document = in.readSOIF()).getSchemaName().equals("DOCUMENT")
                || !document.getValue("Full-Text").contains("for the portal")) {
        }
        in.close();
        assertTrue(document.getValue("Title"), document.getValue("Title").contains("[alice"));
        // The third ReadACL value is read, and the test expects the recipient's bare JID there.
        assertEquals("bob@localhost", document.getValue("ReadACL", 2));
    }

    @Test
    public void markupInAPlainMessageIsSubmittedAsText() throws Exception {
        // The body is sent already escaped, so the server gets the literal text x <b>y</b> in a
        // plain body. The wait then requires it in the submissions escaped as text, not as markup.
        chat("x &lt;b&gt;y&lt;/b&gt;");
        waitFor(submissions, "x &lt;b&gt;y&lt;/b&gt;");
    }
}
