/*
 * Drives the collaboration library's user and component sessions against one server, started once
 * for the class with registration and a voip component switched on. Most tests log users in
 * through login and wait on a Heard. Heard turns every listener callback into a queue entry, so a
 * test can block until a given text shows up. Component tests connect through voip, which presents
 * the jid, secret, category and type that the server setup gives the component. Every test shares
 * the one server, so whatever a test stores stays there for the tests that run after it.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.Manager;
import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.MediaListener;
import com.sun.im.service.MediaService;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.SecureRegistrationListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collaboration library (com.sun.im.service) against the server: sessions of users and of a
 * component, the personal store, rooms, presence, notifications, calls and registration.
 */
public class CollaborationSessionTest {

    /**
     * The server's host:port, set once by startServer and used by every session the tests open.
     */
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // All properties are set before TestServer.start; the voip.* values are the jid and secret
        // that voip later connects with, and the category and type it announces.
        Properties conf = TestServer.config();
        conf.setProperty("iim.register.enable", "true");
        conf.setProperty("iim_server.autosubscribe", "true");
        conf.setProperty("iim_agent.enable", "true");
        conf.setProperty("iim_server.components", "voip");
        conf.setProperty("voip.jid", "voip.localhost");
        conf.setProperty("voip.password", "secret");
        conf.setProperty("voip.category", "gateway");
        conf.setProperty("voip.type", "voip");
        TestServer.start(conf);
        url = "localhost:" + TestServer.port;
    }

    /**
     * Logs in as user@localhost/test with the user name as password, so alice's full address is
     * alice@localhost/test, which the call tests expect as initiator.
     */
    static CollaborationSession login(String user) throws Exception {
        return new CollaborationSessionFactory().getSession(url, user + "@localhost/test", user, null);
    }

    /** What the listeners heard, as text, in order. */
    static class Heard implements ConferenceListener, InviteMessageStatusListener, PresenceServiceListener, MediaListener {
        /**
         * Entries are either plain strings or two-element arrays whose first element is the text
         * to match and whose second is the Message or call id the test reads back.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        /** The next thing heard that starts with prefix (others are skipped). */
        Object next(String prefix) throws Exception {
            // The ten seconds apply to each poll, not to the whole search, so a steady run of
            // unmatched entries keeps it waiting; unmatched entries are dropped for good, so a
            // later next cannot find them.
            for (Object o; (o = queue.poll(10, TimeUnit.SECONDS)) != null;) {
                // For an array only its first element is matched: onMessageAdded from bob queues
                // {"message bob@localhost", m}, next("message bob") returns the whole array and
                // the caller takes [1].
                if (String.valueOf(o instanceof Object[] ? ((Object[]) o)[0] : o).startsWith(prefix)) return o;
            }
            // Reached once a poll has waited ten seconds with nothing queued.
            throw new AssertionError("nothing heard starting with " + prefix);
        }

        /**
         * The originator is put in the text so a test can wait for one sender's message; the
         * message itself rides along for assertions.
         */
        public void onMessageAdded(Message m) { queue.add(new Object[] {"message " + m.getOriginator(), m}); }
        public void onModeratedMessageAdded(Message m) { queue.add(new Object[] {"moderated " + m.getOriginator(), m}); }
        /**
         * Status and reason are both in the text, so next("status 36 fine") matches only that
         * status with that reason.
         */
        public void onModeratedMessageStatus(Message m, int status, String reason) {
            queue.add(new Object[] {"status " + status + " " + reason, m});
        }
        public void onEvent(String event) {
            // Each tuple of the event becomes its own entry; in twoUsersTalkInARoom, bob joining
            // reaches alice as "event 12 bob@localhost".
            for (Object t : new ConferenceEventHelper(event).getTuples()) {
                queue.add("event " + ((ConferenceEventTuple) t).status + " " + ((ConferenceEventTuple) t).destination);
            }
        }
        public void onError(CollaborationException e) { queue.add("error " + e.getMessage()); }
        /**
         * The three-argument form adds the answerer after the answer, so a wait for "rsvp true"
         * matches either form.
         */
        public void onRsvp(String destination, Message message, boolean accepted) { queue.add("rsvp " + accepted + " " + message.getOriginator()); }
        public void onRsvp(String destination, boolean accepted) { queue.add("rsvp " + accepted); }
        public void onPresence(String uid, String status, String note) { queue.add("presence " + uid + " " + status + " " + note); }
        public void onSubscribeRequest(String uid) { queue.add("subscribe " + uid); }
        /**
         * The call id travels in the array so the test can redirect or terminate that very call.
         */
        public void onInitiate(String id, String initiator, String target, String sessionId) {
            queue.add(new Object[] {"initiate " + initiator + " " + target, id});
        }
        public void onRedirect(String id, String url) { queue.add("redirect " + url); }
        public void onTerminate(String id) { queue.add("terminate " + id); }
    }

    @Test
    public void aUserLogsInReadsItsPolicyAndAWrongPasswordIsRefused() throws Exception {
        CollaborationSession alice = login("alice");
        assertEquals("alice@localhost", alice.getPrincipal().getUID());
        assertEquals("localhost", alice.getPrincipal().getDomainName());
        // The profile property comes back as a set of values, here the single value true.
        assertEquals(Collections.singleton("true"), alice.getPersonalStoreService().getProfile().getProperty("allow_chat"));
        alice.logout();
        try {
            // Only an AuthenticationException counts as the refusal; any other exception fails the
            // test.
            new CollaborationSessionFactory().getSession(url, "alice", "wrong", null);
            fail("logged in with a wrong password");
        } catch (AuthenticationException expected) {
            // refused
        }
    }

    @Test
    public void aLostConnectionIsReported() throws Exception {
        BlockingQueue<CollaborationException> lost = new LinkedBlockingQueue<>();
        // Both sessions ask for the same resource, bob/same, so the second login takes its place
        // from the first; both listeners feed one queue, so the test only checks that some loss is
        // reported within ten seconds.
        CollaborationSession first = new CollaborationSessionFactory().getSession(url, "bob/same", "bob", lost::add);
        CollaborationSession second = new CollaborationSessionFactory().getSession(url, "bob/same", "bob", lost::add);
        assertNotNull("the replaced session was not reported", lost.poll(10, TimeUnit.SECONDS));
        second.logout();
        first.logout();
        // Logging out on purpose must not be reported: nothing may arrive within half a second
        // after both logouts.
        assertNull(lost.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aContactIsKeptForTheNextLogin() throws Exception {
        CollaborationSession alice = login("alice");
        PersonalStoreService store = alice.getPersonalStoreService();
        // The contact and the room are saved before logout and read back by a fresh session, so
        // what is checked is what the server kept.
        PersonalContact bob = (PersonalContact) store.createEntry(PersonalStoreService.CONTACT, "bob@localhost");
        bob.setDisplayName("Bob");
        bob.addToGroup("Friends");
        bob.save();
        PersonalConference room = (PersonalConference) store.createEntry(PersonalStoreService.CONFERENCE, "team@muc.localhost");
        room.setAddress("team@muc.localhost");
        room.save();
        alice.logout();
        alice = login("alice");
        PersonalContact read = (PersonalContact) alice.getPersonalStoreService().getEntry(PersonalStoreService.CONTACT, "bob@localhost");
        assertEquals("Bob", read.getDisplayName());
        assertEquals(Arrays.asList("Friends"), read.getGroups());
        // Looking up bob's id under the conference type finds nothing, so stored entries are kept
        // apart by type.
        assertNull(alice.getPersonalStoreService().getEntry(PersonalStoreService.CONFERENCE, "bob@localhost"));
        Collection rooms = alice.getPersonalStoreService().getEntries(PersonalStoreService.CONFERENCE);
        // iterator().next() takes the first stored conference, which is team only while alice has
        // no other stored room.
        assertEquals("team@muc.localhost", ((PersonalConference) rooms.iterator().next()).getAddress());
        ((PersonalConference) rooms.iterator().next()).remove();
        // Removing both entries keeps them from carrying over into later tests on the same server.
        read.remove();
        assertNull(alice.getPersonalStoreService().getEntry(PersonalStoreService.CONTACT, "bob@localhost"));
        alice.logout();
    }

    @Test
    public void twoUsersTalkInARoom() throws Exception {
        CollaborationSession alice = login("alice"), bob = login("bob");
        Heard aliceHeard = new Heard(), bobHeard = new Heard();
        // alice sets the room up, so the name is hers; bob's attempt with the same name further
        // down must fail.
        Conference room = alice.getConferenceService().setupPublicConference("lobby", aliceHeard, Conference.WRITE);
        room.setDisplayName("The lobby");
        room.save();
        // bob finds the room by name and sees the display name alice saved.
        Conference found = bob.getConferenceService().getPublicConference("lobby");
        assertEquals("The lobby", found.getDisplayName());
        assertTrue(found.isPublic());
        found.join(bobHeard);
        aliceHeard.next("event 12 bob@localhost");
        Message m = found.createMessage();
        MessagePart part = m.newPart();
        // Content set as text/html reaches alice with that content type and its markup unchanged.
        part.setContent("<b>hello</b>", "text/html");
        m.addPart(part);
        found.addMessage(m);
        Message got = (Message) ((Object[]) aliceHeard.next("message bob@localhost"))[1];
        assertEquals("text/html", got.getContentType());
        assertEquals("<b>hello</b>", got.getParts()[0].getContent());
        assertTrue(room.getParticipants().containsAll(Arrays.asList("alice@localhost", "bob@localhost")));
        // alice's list holds the very object she set up, compared by identity; bob's list,
        // compared by destination, must not contain the room.
        assertTrue(Arrays.stream(alice.getConferenceService().listConference(Conference.MANAGE)).anyMatch(c -> c == room));
        assertTrue(Arrays.stream(bob.getConferenceService().listConference(Conference.MANAGE)).noneMatch(c -> c.getDestination().equals(room.getDestination())));
        // A starts-with search for lob finds the room, whose entry id has lobby before the @.
        assertEquals("lobby", bob.getPersonalStoreService().search(PersonalStoreService.SEARCHTYPE_STARTSWITH, "lob", "conference")[0]
                .getEntryId().split("@")[0]);
        try {
            bob.getConferenceService().setupPublicConference("lobby", null, Conference.WRITE);
            fail("set up a room that exists");
        } catch (CollaborationException expected) {
            // the room is alice's
        }
        // After bob leaves, alice hears status 11 with his address; after alice closes the room,
        // bob can no longer find it.
        found.leave();
        aliceHeard.next("event 11 bob@localhost");
        room.close();
        assertNull(bob.getConferenceService().getPublicConference("lobby"));
        alice.logout();
        bob.logout();
    }

    @Test
    public void anInvitationIsAccepted() throws Exception {
        CollaborationSession alice = login("alice"), bob = login("bob");
        BlockingQueue<Object[]> invites = new LinkedBlockingQueue<>();
        // Each invitation reaches bob's listener as the conference and the InviteMessage, queued
        // as a pair.
        bob.getConferenceService().addConferenceServiceListener((c, m) -> invites.add(new Object[] {c, m}));
        bob.getPresenceService().publish(PresenceService.OPEN, null);
        Heard aliceHeard = new Heard();
        Conference chat = alice.getConferenceService().setupConference(aliceHeard, Conference.MANAGE);
        // A room set up without a name is not public.
        assertTrue(!chat.isPublic());
        Message text = chat.createMessage();
        MessagePart part = text.newPart();
        // The invitation text is set with a null content type and is still read back as content.
        part.setContent("let's talk", null);
        text.addPart(part);
        chat.invite(new String[] {"bob@localhost"}, text, aliceHeard);
        Object[] invite = invites.poll(10, TimeUnit.SECONDS);
        assertNotNull("no invitation", invite);
        InviteMessage m = (InviteMessage) invite[1];
        assertEquals("alice@localhost", m.getOriginator());
        assertEquals("let's talk", m.getContent());
        // alice's listener, the one passed to invite, is the one that hears bob's answer.
        m.rsvp(true);
        ((Conference) invite[0]).join(new Heard());
        aliceHeard.next("rsvp true");
        alice.logout();
        bob.logout();
    }

    @Test
    public void aModeratedMessageIsApproved() throws Exception {
        CollaborationSession alice = login("alice"), bob = login("bob");
        Heard aliceHeard = new Heard(), bobHeard = new Heard();
        Conference room = alice.getConferenceService().setupPublicConference("panel", aliceHeard, Conference.WRITE);
        // Turning moderation on reaches alice as status 32 with her own address, and bob hears the
        // same tuple once he joins; he is then left with READ access.
        room.moderate(true);
        aliceHeard.next("event 32 alice@localhost");
        Conference bobs = bob.getConferenceService().getPublicConference("panel");
        bobs.join(bobHeard);
        bobHeard.next("event 32 alice@localhost");
        assertEquals(Conference.READ, bobs.getAccessLevel());
        Message question = bobs.createMessage();
        MessagePart part = question.newPart();
        part.setContent("may I ask?", "text/plain");
        question.addPart(part);
        // bob submits with status 32, and alice hears it as a status entry carrying bob's message
        // rather than as a posted message.
        bobs.sendModeratedMessage(question, 32, null);
        Message submitted = (Message) ((Object[]) aliceHeard.next("status 32"))[1];
        assertEquals("bob@localhost", submitted.getOriginator());
        // alice answers the same message with 36 and the reason "fine"; bob hears that status, and
        // the message then reaches alice as a moderated message from bob.
        room.sendModeratedMessage(submitted, 36, "fine");
        bobHeard.next("status 36 fine");
        Message posted = (Message) ((Object[]) aliceHeard.next("moderated bob@localhost"))[1];
        assertEquals("may I ask?", posted.getContent());
        room.close();
        alice.logout();
        bob.logout();
    }

    @Test
    public void presenceReachesAWatcher() throws Exception {
        CollaborationSession alice = login("alice"), bob = login("bob");
        Heard bobHeard = new Heard();
        // The listener is added before any publish or subscribe, so no presence sent on them is
        // missed.
        bob.getPresenceService().addPresenceServiceListener(bobHeard);
        bob.getPresenceService().publish(PresenceService.OPEN, null);
        alice.getPresenceService().publish(PresenceService.OPEN, null);
        // Once subscribed, bob hears alice as OPEN, the state she published before.
        bob.getPresenceService().subscribe("alice@localhost");
        bobHeard.next("presence alice@localhost OPEN");
        alice.getPresenceService().publish(PresenceService.AWAY, "at lunch");
        bobHeard.next("presence alice@localhost AWAY at lunch");
        // a second resource comes and goes: alice shows the best of hers, then the one left
        CollaborationSession phone = new CollaborationSessionFactory().getSession(url, "alice@localhost/phone", "alice", null);
        phone.getPresenceService().publish(PresenceService.OPEN, null);
        bobHeard.next("presence alice@localhost OPEN");
        phone.logout();
        // assertEquals on the whole text checks that the note "at lunch" comes back after the
        // phone leaves, not just the AWAY status.
        assertEquals("presence alice@localhost AWAY at lunch", bobHeard.next("presence alice@localhost"));
        alice.logout();
        // With her last resource gone, alice shows as CLOSED.
        bobHeard.next("presence alice@localhost CLOSED");
        bob.logout();
    }

    static CollaborationSession voip(String secret) throws Exception {
        // Built on the component provider by class name, the factory logs in as the component
        // voip.localhost, with secret as its shared secret, rather than as a user.
        CollaborationSessionFactory f = new CollaborationSessionFactory("com.sun.im.service.xmpp.XMPPComponentSessionProvider");
        ApplicationInfo info = new ApplicationInfo();
        // Category gateway and type voip match voip.category and voip.type in the server setup.
        info.setCategory("gateway");
        info.setType("voip");
        f.getCollaborationSessionProvider().setApplicationInfo(info);
        return f.getSession(url, "voip.localhost", secret, null);
    }

    @Test
    public void aComponentNotifiesAUser() throws Exception {
        try {
            // A wrong secret is refused with the same AuthenticationException a user gets for a
            // wrong password.
            voip("wrong");
            fail("a component joined with a wrong secret");
        } catch (AuthenticationException expected) {
            // refused
        }
        CollaborationSession voip = voip("secret"), bob = login("bob");
        BlockingQueue<Message> notes = new LinkedBlockingQueue<>();
        // Each notification for bob is queued as its Message.
        bob.getNotificationService().addNotificationServiceListener(notes::add);
        bob.getPresenceService().publish(PresenceService.OPEN, null);
        // a round trip: the server has taken the presence before the component sends, or the
        // message would be kept offline
        bob.getMediaService().findMediaGateway();
        // The component addresses bob by his bare address; on arrival, the subject header, the
        // text/calendar type and the component's jid as originator are checked.
        Message m = voip.getNotificationService().createMessage("bob@localhost");
        MessagePart part = m.newPart();
        part.setContent("BEGIN:VCALENDAR", "text/calendar");
        m.addPart(part);
        m.setHeader("subject", "calendar.alarm.event");
        voip.getNotificationService().sendMessage(m, null);
        Message got = notes.poll(10, TimeUnit.SECONDS);
        assertNotNull("no notification", got);
        assertEquals("text/calendar", got.getContentType());
        assertEquals("calendar.alarm.event", got.getHeader("subject"));
        assertEquals("voip.localhost", got.getOriginator());
        voip.logout();
        bob.logout();
    }

    /** As the client's media manager and the media component do it: a call redirected to the gateway, which ends it. */
    @Test
    public void aCallIsRedirectedToTheGatewayAndTerminated() throws Exception {
        CollaborationSession voip = voip("secret"), alice = login("alice"), bob = login("bob");
        alice.getPresenceService().publish(PresenceService.OPEN, null);
        bob.getPresenceService().publish(PresenceService.OPEN, null);
        Heard aliceHeard = new Heard(), bobHeard = new Heard();
        alice.getMediaService().addListener(aliceHeard);
        MediaService bobs = bob.getMediaService();
        bobs.addListener(bobHeard);
        // The gateway is found as the component's address, voip.localhost.
        String gateway = bobs.findMediaGateway();
        assertEquals("voip.localhost", gateway);
        alice.getMediaService().initiate("bob@localhost/test");
        // alice's initiate reaches bob with full addresses on both sides; its call id is kept for
        // the redirect.
        String id = (String) ((Object[]) bobHeard.next("initiate alice@localhost/test bob@localhost/test"))[1];
        bobs.redirect(id, "alice@localhost/test", "bob@" + gateway);
        aliceHeard.next("redirect bob@voip.localhost");
        Heard voipHeard = new Heard();
        voip.getMediaService().addListener(voipHeard);
        // alice then calls the gateway address; the component's listener gets the call and ends it
        // by id, and alice hears terminate with that same id.
        alice.getMediaService().initiate("bob@voip.localhost");
        String call = (String) ((Object[]) voipHeard.next("initiate alice@localhost/test bob@voip.localhost"))[1];
        voip.getMediaService().terminate(call, "alice@localhost/test");
        aliceHeard.next("terminate " + call);
        voip.logout();
        alice.logout();
        bob.logout();
    }

    @Test
    public void aCallToSomeoneWhoCantTakeItEndsForTheCaller() throws Exception {
        CollaborationSession alice = login("alice");
        Heard heard = new Heard();
        alice.getMediaService().addListener(heard);
        // nobody@localhost has no session in this test, so alice's own listener hears the call
        // end; only the id prefix call- is checked.
        alice.getMediaService().initiate("nobody@localhost");
        heard.next("terminate call-");
        alice.logout();
    }

    @Test
    public void aNewUserRegistersOnceOnly() throws Exception {
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        SecureRegistrationListener zoe = new SecureRegistrationListener() {
            // Gives username and password zoe to every request and returns true to go on.
            public boolean fillRegistrationInformation(Map fields, String server) {
                fields.put("username", "zoe");
                fields.put("password", "zoe");
                return true;
            }
            public void redirected(URL url, String server) { outcome.add("redirected"); }
            public void registered(String server) { outcome.add("registered " + server); }
            public void registrationFailed(String condition, String text, String server) { outcome.add("failed " + condition); }
            // Returning false declines every certificate chain offered.
            public boolean onX509Certificate(X509Certificate[] chain) { return false; }
        };
        CollaborationSessionFactory f = new CollaborationSessionFactory();
        f.getCollaborationSessionProvider().register(url, zoe);
        // poll has no timeout here, so the outcome must already be queued when register returns,
        // or the null fails the assertion.
        assertEquals("registered localhost", outcome.poll());
        // zoe can log in with the registered password, and a second register of the same name
        // fails as already_registered.
        login("zoe").logout();
        f.getCollaborationSessionProvider().register(url, zoe);
        assertEquals("failed already_registered", outcome.poll());
    }

    /**
     * A proxy on loopback that tunnels what each CONNECT asks for (host:port, which goes to
     * targets); returns its port.
     */
    static int connectProxy(BlockingQueue<String> targets) throws IOException {
        // Port 0 takes any free port, bound to loopback only, with a backlog of five.
        ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // One thread accepts connections one after another; any failure, a malformed request
        // included, ends it, and the proxy then takes no more connections.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    // The second word of the request line is the host:port asked for, so CONNECT
                    // localhost:4000 HTTP/1.1 gives localhost:4000.
                    String target = TlsTest.readUntil(client.getInputStream(), "\r\n\r\n").split(" ")[1];
                    targets.add(target);
                    // Host and port are split at the last colon, so localhost:4000 opens localhost
                    // port 4000.
                    Socket server = new Socket(target.substring(0, target.lastIndexOf(':')), Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
                    // The 200 reply is written before any piping, so nothing from the server can
                    // reach the client ahead of it.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Each direction runs on its own thread, so the accept loop returns to accept
                    // while the tunnel runs.
                    pipe(client.getInputStream(), server.getOutputStream());
                    pipe(server.getInputStream(), client.getOutputStream());
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon threads do not keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        return proxy.getLocalPort();
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            // Closing out when in ends passes the end of one side on to the other; an IOException
            // ends only this direction.
            try (OutputStream o = out) {
                in.transferTo(o);
            } catch (IOException e) {
                // one side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void theClientLogsInThroughAnHttpConnectProxy() throws Exception {
        BlockingQueue<String> targets = new LinkedBlockingQueue<>();
        // The client's network settings are put in the shared Manager.NetLertProperties before
        // iIM.login is called.
        Properties p = Manager.NetLertProperties;
        p.setProperty("net.nms", "socket://im?service=localhost:" + TestServer.port);
        p.setProperty("net.resource", "proxied");
        p.setProperty("net.proxy.host", "127.0.0.1");
        p.setProperty("net.proxy.type", "socks");
        try {
            iIM.login("alice", "alice");
            fail("a proxy without a port");
        } catch (CollaborationException expected) {
            // A proxy type with no net.proxy.port is refused with exactly this message.
            assertEquals("The proxy needs a type (http, https or socks) and a port.", expected.getMessage());
        }
        p.setProperty("net.proxy.type", "http");
        // Only with type http and a port set does login go through the proxy, which records
        // localhost and the server port as the CONNECT target.
        p.setProperty("net.proxy.port", "" + connectProxy(targets));
        CollaborationSession alice = iIM.login("alice", "alice");
        assertEquals("localhost:" + TestServer.port, targets.poll());
        assertEquals("alice@localhost", alice.getPrincipal().getUID());
        // The session reports no TLS over the tunnel.
        assertFalse(alice.usingTLS());
        alice.logout();
    }
}
