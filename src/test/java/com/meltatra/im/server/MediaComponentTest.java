/*
 * Starts a test directory with three users, only two of whom have telephone numbers, and
 * configures the server to expose the telephonenumber attribute and to point the media component
 * at its own port. It then connects the HTTP-binding gateway's component and launches the media
 * component in a separate JVM. Readiness is detected by polling: the gateway's session manager for
 * the gateway, and the component's SIP log for the component. Each call test logs in two Client
 * sessions, has alice initiate a call, waits for her to hear it end, then checks the line the
 * component wrote to the SIP log. A further test launches a second component against a port with
 * no server and expects exit status 1.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.server.media.MediaComponent;
import com.sun.im.gateway.http.ComponentSessionManager;
import com.sun.im.gateway.http.HTTPBindManager;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.MediaListener;
import com.sun.im.service.MediaService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The media component started as the README does, against the server started here, with the
 * HTTP-binding gateway's component connected too: a user's call is redirected to it, it places
 * the call on the voice bridge (the stand-in) and the call's status reaches the user.
 */
public class MediaComponentTest {
    /**
     * The media component's JVM, shared by all tests and destroyed in stop; it stays null if start
     * failed before launching it.
     */
    static Process component;
    /**
     * Passed to the component as voip.siplog; both the startup wait and every assertion read the
     * component's behaviour from this file's text.
     */
    static File siplog;

    @BeforeClass
    public static void start() throws Exception {
        TestDirectory.start();
        TestDirectory.addUser("alice", "alice", "telephoneNumber: +1 555 0100");
        TestDirectory.addUser("bob", "bob", "telephoneNumber: +1 555 0101");
        // carol is given no telephoneNumber, which makes her the failing callee below.
        TestDirectory.addUser("carol", "carol");
        Properties conf = TestDirectory.configure(TestServer.config(), false);
        // Lets the server hand out each user's telephonenumber, which the component needs to place
        // the call.
        conf.setProperty("iim_ldap.user.attributes", "telephonenumber");
        // The component connects back to this test server rather than to a default address.
        conf.setProperty("voip.iim_server", "localhost:" + TestServer.port);
        siplog = new File(TestServer.dir, "voip-sip.log");
        conf.setProperty("voip.siplog", siplog.getPath());
        TestServer.start(conf);
        // the HTTP-binding gateway's component is connected too, as in the README's full setup
        File gateway = new File(TestServer.dir, "httpbind.conf");
        // Copies the gateway configuration into the test directory, rewriting its server address
        // from localhost:5222 to the test server's port.
        Files.write(gateway.toPath(), new String(Files.readAllBytes(new File("006_http/config/httpbind.conf").toPath()))
                .replace("localhost:5222", "localhost:" + TestServer.port).getBytes());
        // Only the constructor's effect is needed; the loop below waits until a component session
        // for localhost exists.
        new HTTPBindManager(gateway.getPath());
        // Polls every 100 ms and gives up on the hundredth check, after about 10 seconds.
        for (int i = 0; ComponentSessionManager.getInstance("localhost", null) == null; i++, Thread.sleep(100)) {
            if (i == 100) throw new AssertionError("the gateway's component did not connect");
        }
        // Same java binary and classpath as this test, with the written configuration; stdout and
        // stderr both go to voip.out.
        component = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), MediaComponent.class.getName(), "-c", TestServer.write(conf))
                .redirectErrorStream(true).redirectOutput(new File(TestServer.dir, "voip.out")).start();
        // Waits up to about 30 seconds (300 polls of 100 ms) for the bridge location line, and
        // includes the log in the failure message if it never appears.
        for (int i = 0; !log().contains("bridge location"); i++, Thread.sleep(100)) {
            if (i == 300) throw new AssertionError("the media component did not start: " + log());
        }
    }

    @AfterClass
    public static void stop() {
        if (component != null) component.destroy();
        TestDirectory.stop();
    }

    static String log() throws Exception {
        // Returns an empty string until the component creates the file, so early polls simply find
        // no match.
        return siplog.exists() ? new String(Files.readAllBytes(siplog.toPath())) : "";
    }

    /**
     * A user's side as the client's media manager does it: a call that comes in is sent to the
     * gateway, a redirect is followed.
     */
    static class Client implements MediaListener {
        final CollaborationSession session;
        final MediaService media;
        /**
         * Ids of calls whose end this client was told of; call waits on the caller's queue.
         */
        final BlockingQueue<String> terminated = new LinkedBlockingQueue<>();

        Client(String user) throws Exception {
            // Every user logs in with resource phone, which is the full JID that call dials.
            session = new CollaborationSessionFactory().getSession("localhost:" + TestServer.port, user + "/phone", user, null);
            media = session.getMediaService();
            media.addListener(this);
            session.getPresenceService().publish(PresenceService.OPEN, null);
            // a round trip: the server has taken the presence before anyone calls, as it hands a
            // call only to an available resource
            media.findMediaGateway();
        }

        /**
         * Instead of answering, the callee redirects the call to its own local part at the media
         * gateway; for a principal of bob@localhost the target is bob, then @, then the gateway's
         * address.
         */
        public void onInitiate(String id, String initiator, String target, String sessionId) {
            try {
                String uid = StringUtility.getLocalPartFromAddress(session.getPrincipal().getUID());
                media.redirect(id, initiator, uid + "@" + media.findMediaGateway());
            } catch (CollaborationException e) {
                // The listener method cannot throw the checked exception, so it is rethrown
                // unchecked.
                throw new AssertionError(e);
            }
        }

        /**
         * The caller follows a redirect by starting a new call to the given location, which is how
         * alice's call reaches the component.
         */
        public void onRedirect(String id, String location) {
            media.initiate(location);
        }

        public void onTerminate(String id) {
            terminated.add(id);
        }
    }

    /** Alice calls user; returns once the end of the call reached her. */
    static void call(String user) throws Exception {
        // A fresh pair of sessions per call keeps the tests independent of each other.
        Client alice = new Client("alice"), callee = new Client(user);
        alice.media.initiate(user + "@localhost/phone");
        // poll returns null after 20 seconds without a terminate notice; the assertion then fails
        // and attaches the SIP log.
        assertNotNull("the caller heard no end of the call: " + log(), alice.terminated.poll(20, TimeUnit.SECONDS));
        alice.session.logout();
        callee.session.logout();
    }

    @Test
    public void aCallIsPlacedOnTheBridgeAndItsEndReachesTheCaller() throws Exception {
        call("bob");
        // The component resolves both parties to their directory numbers, +1 555 0100 and +1 555
        // 0101, and logs each next to its address.
        assertTrue(log(), log().contains("call from +1 555 0100 (alice@localhost) to +1 555 0101 (bob@localhost) established"));
    }

    @Test
    public void aCallToAUserWithoutANumberFailsAndTheCallerHearsIt() throws Exception {
        call("carol");
        // carol has no number, so her address appears where a number would be; call has already
        // checked that alice heard the failed call end.
        assertTrue(log(), log().contains("to carol@localhost (carol@localhost) failed"));
    }

    @Test
    public void aComponentThatCannotReachTheServerExitsWithAnError() throws Exception {
        Properties conf = new Properties();
        // Starts from the iim.conf in the server's directory and changes only the server address
        // and the log file.
        try (FileInputStream in = new FileInputStream(new File(TestServer.dir, "iim.conf"))) {
            conf.load(in);
        }
        // A port from freePort on which no server was started, so the component cannot connect.
        conf.setProperty("voip.iim_server", "localhost:" + TestServer.freePort());
        // A separate log leaves the running component's log, which other tests read, untouched.
        conf.setProperty("voip.siplog", new File(TestServer.dir, "unreachable-sip.log").getPath());
        File file = new File(TestServer.dir, "unreachable.conf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            conf.store(out, null);
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), MediaComponent.class.getName(), "-c", file.getPath())
                .redirectErrorStream(true).redirectOutput(new File(TestServer.dir, "unreachable.out")).start();
        // The component must exit by itself within 60 seconds, and with status 1.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
    }
}
