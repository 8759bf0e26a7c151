/*
 * Runs the HTTP-binding gateway end to end: it starts the test server, writes a copy of the
 * gateway configuration aimed at that server's port, builds the WAR with HTTPBindWarGenerator, and
 * launches it under Jetty's runner in a separate JVM on a free loopback port. start polls with
 * session-creation bodies until a reply carries a sid. Every request goes through post, which
 * records the response code in the shared static field status, so each status assertion must
 * directly follow the request it checks. Session tracks one gateway session's sid and request id.
 * The tests cover legacy and SASL login, chat with a directly connected client, the library
 * client, out-of-order request ids and error replies.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.PresenceService;
import com.sun.im.util.HTTPBindWarGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP-binding gateway as the README runs it: the WAR that iwadmin generates, in Jetty's
 * runner, connected as a component to the server; users talk to it with httpbind bodies over
 * HTTP and chat with users connected to the server directly.
 */
public class HttpBindGatewayTest {
    /**
     * The Jetty runner process, whose combined output goes to jetty.out in the test server's
     * directory; stop destroys it.
     */
    private static Process jetty;
    private static URL url;
    /**
     * Response code of the last post call to read one; shared by every test and by the extra
     * thread in aRequestThatOvertakesTheOneBeforeItWaitsForIt.
     */
    private static int status;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start(TestServer.config());
        File conf = new File(TestServer.dir, "httpbind.conf");
        // Read relative to the working directory, so the test must run from the directory that
        // holds 006_http.
        String text = new String(Files.readAllBytes(new File("006_http/config/httpbind.conf").toPath()), StandardCharsets.UTF_8);
        // Points the gateway at this run's server port; if the text localhost:5222 is absent, the
        // file is copied unchanged.
        Files.write(conf.toPath(), text.replace("localhost:5222", "localhost:" + TestServer.port).getBytes(StandardCharsets.UTF_8));
        File war = new File(TestServer.dir, "httpbind.war");
        new HTTPBindWarGenerator(conf.getPath(), "/httpbind").generate(war, new File("target/lib"));
        int port;
        // Port 0 asks the system for a free port on the loopback address; the socket closes at the
        // end of the block so Jetty can bind that port.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        // Uses the java binary of the JVM running the tests, so Jetty runs on the same Java
        // version.
        jetty = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                "target/jetty-runner.jar", "--host", "127.0.0.1", "--port", "" + port, "--path", "/httpbind", war.getPath())
                .redirectErrorStream(true).redirectOutput(new File(TestServer.dir, "jetty.out")).start();
        // The trailing slash matches the /httpbind context path given to the runner.
        url = new URL("http://127.0.0.1:" + port + "/httpbind/");
        // up once Jetty answers and the gateway's component has connected
        for (int i = 0; i < 150; i++) {
            try {
                // A body with a rid but no sid asks for a new session; a reply with a sid shows
                // that the component is connected, not just that Jetty accepted the request.
                if (post("<body rid='1' to='localhost' xmlns='http://jabber.org/protocol/httpbind'/>").contains("sid=")) return;
            } catch (IOException notYet) {
                // Jetty is not listening yet
            }
            // 150 tries 200 ms apart give the gateway roughly 30 seconds, plus the time each
            // request takes.
            Thread.sleep(200);
        }
        throw new AssertionError("the gateway did not start");
    }

    @AfterClass
    public static void stop() {
        // Null when start failed before the process was launched.
        if (jetty != null) jetty.destroy();
    }

    /** POSTs one body; the status goes to the field status. */
    private static String post(String body) throws IOException {
        // A new connection per call; setDoOutput makes it a POST.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        status = c.getResponseCode();
        // For codes of 400 and up, getInputStream throws, so the body is read from the error
        // stream, which can be null; hence the null check below.
        InputStream in = (status < 400) ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) in.transferTo(b);
        return b.toString("UTF-8");
    }

    /** A user's session on the gateway. */
    private static class Session {
        /**
         * Starts at 100 to match the creation body; send pre-increments, so the first send uses
         * rid 101.
         */
        long rid = 100;
        String sid;

        Session(String attributes) throws IOException {
            // In BOSH terms, wait='2' lets the gateway hold a request for up to 2 seconds, and
            // hold='1' lets it keep one request waiting, so an empty send acts as a short poll.
            String r = post("<body rid='100' to='localhost' wait='2' hold='1' " + attributes + " xmlns='http://jabber.org/protocol/httpbind'/>");
            Matcher m = Pattern.compile("sid='([^']+)'").matcher(r);
            assertTrue(r, m.find());
            sid = m.group(1);
            // Kept so tests can check what the creation reply offered, such as an authid or SASL
            // mechanisms.
            created = r;
        }

        String created;

        String send(String payload, String attributes) throws IOException {
            // An empty payload sends an empty body, which only collects whatever the gateway has
            // queued.
            return post("<body rid='" + (++rid) + "' sid='" + sid + "' " + attributes
                    + " xmlns='http://jabber.org/protocol/httpbind'>" + payload + "</body>");
        }

        /** Polls until a response matches. */
        String await(String regex) throws Exception {
            StringBuilder all = new StringBuilder();
            // Stops after 15 seconds; each poll can block at the gateway for up to the 2-second
            // wait.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
                all.append(send("", ""));
                // Matches against every response so far, so a match found in an earlier reply
                // still counts; DOTALL lets the pattern span line breaks.
                Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(all);
                if (m.find()) return m.group();
            }
            throw new AssertionError("no " + regex + " in: " + all);
        }
    }

    @Test
    public void legacyLoginChatAndTerminate() throws Exception {
        Session alice = new Session("");
        // A session created without xmpp:version gets an authid, which legacy login needs.
        assertTrue(alice.created, alice.created.contains("authid="));
        String r = alice.send("<iq type='set' id='a1' xmlns='jabber:client'><query xmlns='jabber:iq:auth'>"
                + "<username>alice</username><password>alice</password><resource>web</resource></query></iq>", "");
        // The gateway sends stanzas with double-quoted attributes, unlike the single-quoted bodies
        // this test posts.
        assertTrue(r, r.contains("type=\"result\" id=\"a1\" to=\"alice@localhost/web\""));
        alice.send("<presence xmlns='jabber:client'/>", "");
        try (XmppTestClient bob = TestServer.connect()) {
            bob.login("bob", "bob", "home");
            bob.available();
            bob.send("<message to='alice@localhost/web' type='chat'><body>hello alice</body></message>");
            // Polls, because bob's message may arrive in a later response than the one that
            // follows the send.
            alice.await("<message xmlns=\"jabber:client\"[^>]*from=\"bob@localhost/home\"><body>hello alice</body>");
            alice.send("<message to='bob@localhost' type='chat' xmlns='jabber:client'><body>hi bob</body></message>", "");
            bob.await("from=\"alice@localhost/web\"><body>hi bob</body>");
            // type='terminate' on the body ends the session while still delivering the unavailable
            // presence it carries.
            r = alice.send("<presence type='unavailable' xmlns='jabber:client'/>", "type='terminate'");
            assertTrue(r, r.startsWith("<body type='terminate'"));
        }
        // After termination the sid is unknown, so a poll gets 404 and item-not-found.
        r = alice.send("", "");
        assertEquals(404, status);
        assertTrue(r, r.contains("condition='item-not-found'"));
    }

    @Test
    public void aLibrarySessionLogsInAndChatsThroughTheGateway() throws Exception {
        // Connects the library's session to the gateway URL rather than to the server port, as
        // alice@localhost/lib.
        CollaborationSession alice = new CollaborationSessionFactory().getSession(url.toString(), "alice@localhost/lib", "alice", null);
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The listener records originator and content as one string; a CollaborationException is
        // queued as text so that the assertion below shows it instead of losing it on the
        // listener's thread.
        alice.getNotificationService().addNotificationServiceListener(m -> {
            try {
                heard.add(m.getOriginator() + " " + m.getContent());
            } catch (CollaborationException e) {
                heard.add(e.toString());
            }
        });
        // The principal is the bare JID, without the lib resource.
        assertEquals("alice@localhost", alice.getPrincipal().getUID());
        alice.getPresenceService().publish(PresenceService.OPEN, null);
        try (XmppTestClient bob = TestServer.connect()) {
            bob.login("bob", "bob", "home");
            bob.available();
            bob.send("<message to='alice@localhost/lib' type='chat'><body>hello alice</body></message>");
            // poll returns null after 10 seconds without a message, which fails the comparison.
            assertEquals("bob@localhost/home hello alice", heard.poll(10, TimeUnit.SECONDS));
            // a request waits at the gateway for the server's stanzas; this one goes out beside it
            assertTrue(alice.getPersonalStoreService().getEntries("contact").isEmpty());
            Message m = alice.getNotificationService().createMessage("bob@localhost/home");
            MessagePart p = m.newPart();
            p.setContent("hi bob", "text/plain");
            m.addPart(p);
            alice.getNotificationService().sendMessage(m, null);
            bob.await("from=\"alice@localhost/lib\".*?<body>hi bob</body>");
        } finally {
            // Logs out even when an assertion fails, so the gateway session does not outlive the
            // test.
            alice.logout();
        }
    }

    @Test
    public void aRequestThatOvertakesTheOneBeforeItWaitsForIt() throws Exception {
        Session alice = new Session("");
        // A one-element array, because the lambda can only write to an effectively final variable.
        String[] later = new String[1];
        Thread t = new Thread(() -> {
            try {
                // Posts rid 102 while the session is still expecting 101.
                later[0] = post("<body rid='" + (alice.rid + 2) + "' sid='" + alice.sid + "' xmlns='http://jabber.org/protocol/httpbind'/>");
            } catch (IOException e) {
                later[0] = e.toString();
            }
        });
        t.start();
        // Gives the rid-102 request time to reach the gateway first.
        Thread.sleep(300);
        // send takes rid 101; the gateway must answer it before releasing 102, and with nothing
        // queued both come back as empty bodies once the wait runs out.
        String r = alice.send("", "");
        assertEquals(200, status);
        t.join();
        assertEquals("<body xmlns='http://jabber.org/protocol/httpbind'></body>", later[0]);
        assertEquals("<body xmlns='http://jabber.org/protocol/httpbind'></body>", r);
    }

    @Test
    public void saslLoginRestartAndBind() throws Exception {
        // xmpp:version='1.0' in the xbosh namespace asks for XMPP 1.0 stream features, so the
        // creation reply lists SASL mechanisms instead of an authid.
        Session alice = new Session("xmpp:version='1.0' xmlns:xmpp='urn:xmpp:xbosh'");
        assertTrue(alice.created, alice.created.contains("<mechanism>PLAIN</mechanism>"));
        // SASL PLAIN with base64 credentials that the server is expected to accept.
        String r = alice.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>AGFsaWNlAGFsaWNl</auth>", "");
        assertTrue(r, r.contains("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>"));
        // After SASL succeeds, xmpp:restart asks the gateway to restart the stream; the fresh
        // features offer resource binding.
        r = alice.send("", "xmpp:restart='true' xmlns:xmpp='urn:xmpp:xbosh'");
        assertTrue(r, r.contains("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"));
        r = alice.send("<iq type='set' id='b1' xmlns='jabber:client'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                + "<resource>sasl</resource></bind></iq>", "");
        assertTrue(r, r.contains("id=\"b1\"") && r.contains("<jid>alice@localhost/sasl</jid>"));
        // A version query to the server domain shows that the bound session routes IQs to the
        // server.
        r = alice.send("<iq type='get' id='v1' to='localhost' xmlns='jabber:client'><query xmlns='jabber:iq:version'/></iq>", "");
        assertTrue(r, r.contains("type=\"result\" id=\"v1\""));
    }

    @Test
    public void aWrongPasswordEndsTheSession() throws Exception {
        Session alice = new Session("xmpp:version='1.0' xmlns:xmpp='urn:xmpp:xbosh'");
        // PLAIN credentials that the server is expected to refuse; the refusal comes back in a
        // terminating body.
        String r = alice.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>AGFsaWNlAHdyb25n</auth>", "");
        assertTrue(r, r.startsWith("<body type='terminate'") && r.contains("<not-authorized/>"));
        // The failed login removed the session, so a further poll gets 404.
        alice.send("", "");
        assertEquals(404, status);
    }

    @Test
    public void requestErrors() throws Exception {
        // A sid that was never issued is answered with 404 and a terminating item-not-found body.
        String r = post("<body rid='5' sid='12345' xmlns='http://jabber.org/protocol/httpbind'/>");
        assertEquals(404, status);
        assertTrue(r, r.contains("type='terminate' condition='item-not-found'"));
        Session alice = new Session("");
        // rid becomes 105, so send posts 106 while the gateway expects 101, which is too far ahead
        // to accept.
        alice.rid += 5;
        r = alice.send("", "");
        assertEquals(404, status);
        assertTrue(r, r.contains("condition='item-not-found'"));
        // rid becomes 100, so send posts the once-valid 101; the 404 shows that the bad rid
        // already ended the session.
        alice.rid -= 6;
        alice.send("", "");
        assertEquals("the session is gone", 404, status);
        // Asking for a domain the server does not serve gives host-unknown.
        r = post("<body rid='1' to='example.org' xmlns='http://jabber.org/protocol/httpbind'/>");
        assertTrue(r, r.contains("condition='host-unknown'"));
        // A rid that is not a number is rejected as a bad request before any session lookup.
        post("<body rid='x' xmlns='http://jabber.org/protocol/httpbind'/>");
        assertEquals(400, status);
    }
}
