/*
 * Tests the Swing client end to end with a plug-in bean, calendar reminders, voice calls and file
 * attachments. The class setup starts the directory and the server with telephone numbers and a
 * SIP log path, launches the media component as a second JVM, and readies bob's session in the
 * lobby and alice's stored room and contact. It then starts the client with GreetBean configured.
 * The tests run in name order and share that one client: a_ logs alice in and opens the room frame
 * that d_ reuses, and bob's listeners fill the two static queues that the tests poll.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.SwingClientTest.answer;
import static com.meltatra.im.server.SwingClientTest.await;
import static com.meltatra.im.server.SwingClientTest.click;
import static com.meltatra.im.server.SwingClientTest.find;
import static com.meltatra.im.server.SwingClientTest.type;
import static com.meltatra.im.server.SwingClientTest.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.login.DefaultLoginDialog;
import com.meltatra.im.server.media.MediaComponent;
import com.sun.im.desktop.MessengerActionListener;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerConferenceContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.MediaListener;
import com.sun.im.service.MediaService;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PresenceService;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Swing client's plug-in beans, calendar reminders, voice calls and attachments, driven
 * under a display against the server (LDAP users with telephone numbers) and the media
 * component started here. bob is a library session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwingClientBeansCallsTest {

    static String url;
    static Process component;
    static File siplog;
    static CollaborationSession bob;
    static Conference lobby;
    /**
     * Lines bob hears, filled by listener threads: lobby messages as "originator: content" and the
     * ends of calls; bobHears(String) drains it and drops each line it passes over.
     */
    static final BlockingQueue<String> bobHears = new LinkedBlockingQueue<>();
    /**
     * Every notification message delivered to bob, in arrival order; d_ takes the attachment the
     * room sends from here.
     */
    static final BlockingQueue<Message> bobGets = new LinkedBlockingQueue<>();

    /** A plug-in bean as a third party writes one: a button that says hello in the room. */
    public static class GreetBean extends MessengerBeanFactory {
        /**
         * Counts init calls in the whole JVM; a_ expects exactly 1 after login and still 1 after
         * the button is used, so the factory is set up once and not per room or per click.
         */
        static final AtomicInteger inits = new AtomicInteger();

        public void init() {
            inits.incrementAndGet();
        }

        public MessengerEventListener getEventListener(MessengerConferenceContainer container) {
            // Each call builds a new listener bound to the container it is given, so a click posts
            // into that room; a failure to post is shown as an error in the room instead of being
            // thrown.
            return new MessengerActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        container.addTextMessage("hello from the bean");
                    } catch (MessengerException ex) {
                        container.outputError(ex.getMessage());
                    }
                }
            };
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // A headless run skips the class instead of failing it, which is why stop checks each
        // resource for null.
        Assume.assumeFalse("the client needs a display", GraphicsEnvironment.isHeadless());
        // A fresh home directory keeps the client's saved settings apart between runs and away
        // from the user's own files.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        TestDirectory.start();
        TestDirectory.addUser("alice", "alice", "telephoneNumber: +1 555 0100");
        TestDirectory.addUser("bob", "bob", "telephoneNumber: +1 555 0101");
        Properties conf = TestDirectory.configure(TestServer.config(), false);
        // Passing telephonenumber through to the server is what puts the numbers into the SIP log
        // lines that c_ checks.
        conf.setProperty("iim_ldap.user.attributes", "telephonenumber");
        conf.setProperty("voip.iim_server", "localhost:" + TestServer.port);
        siplog = new File(TestServer.dir, "voip-sip.log");
        conf.setProperty("voip.siplog", siplog.getPath());
        // The server starts before the component, which is given the same configuration through
        // the file TestServer.write makes.
        TestServer.start(conf);
        url = "localhost:" + TestServer.port;
        // The component runs on the same java binary and classpath as the test; its output and
        // errors go to voip.out, and stop destroys it.
        component = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), MediaComponent.class.getName(), "-c", TestServer.write(conf))
                .redirectErrorStream(true).redirectOutput(new File(TestServer.dir, "voip.out")).start();
        // bob is in the lobby, which alice subscribed to
        bob = new CollaborationSessionFactory().getSession(url, "bob/phone", "bob", null);
        bob.getPresenceService().publish(PresenceService.OPEN, null);
        lobby = bob.getConferenceService().setupPublicConference("lobby", null, Conference.WRITE);
        lobby.setDisplayName("The lobby");
        lobby.save();
        CollaborationSession alice = new CollaborationSessionFactory().getSession(url, "alice/test", "alice", null);
        // alice's personal store gets the lobby as a conference entry and bob as a contact in
        // Friends, so her client lists both after login; she logs out so the client's session is
        // her only one.
        PersonalConference entry = (PersonalConference) alice.getPersonalStoreService().createEntry("conference", lobby.getDestination());
        entry.setAddress(lobby.getDestination());
        entry.save();
        PersonalContact bobContact = (PersonalContact) alice.getPersonalStoreService().createEntry("contact", "bob@localhost");
        bobContact.addToGroup("Friends");
        bobContact.save();
        alice.logout();
        // bob's calls go to the gateway, as the client's media manager sends them
        MediaService media = bob.getMediaService();
        // bob acts as the client's media manager does: a call to him is redirected to bob at the
        // media gateway, a redirect is answered by initiating at the new location, and each ended
        // call is queued for the tests.
        media.addListener(new MediaListener() {
            public void onInitiate(String id, String initiator, String target, String sessionId) {
                try {
                    media.redirect(id, initiator, "bob@" + media.findMediaGateway());
                } catch (CollaborationException e) {
                    throw new AssertionError(e);
                }
            }

            public void onRedirect(String id, String location) {
                media.initiate(location);
            }

            public void onTerminate(String id) {
                bobHears.add("call " + id + " ended");
            }
        });
        bob.getNotificationService().addNotificationServiceListener(bobGets::add);
        // Checks the SIP log, then sleeps 100 ms, up to 300 times (about 30 s) until the component
        // reports "bridge location"; the error carries the log text.
        for (int i = 0; !siplog().contains("bridge location"); i++, Thread.sleep(100)) {
            if (i == 300) throw new AssertionError("the media component did not start: " + siplog());
        }
        // bob joins only after the component is up; a message whose content cannot be read is
        // queued as the exception's text instead of being lost in the listener.
        lobby.join(new ConferenceListener() {
            public void onMessageAdded(Message m) {
                try {
                    bobHears.add(m.getOriginator() + ": " + m.getContent());
                } catch (Exception e) {
                    bobHears.add(e.toString());
                }
            }

            public void onModeratedMessageAdded(Message m) {
            }

            public void onModeratedMessageStatus(Message m, int status, String text) {
            }

            public void onEvent(String event) {
            }

            public void onError(CollaborationException e) {
            }
        });
        // The client starts last, with media enabled and GreetBean as the conference bean labelled
        // Greet; a_ then finds its login dialog.
        iIM.main(new String[] { "net.nms=" + url, "enable_media=true", "mbean.conference=" + GreetBean.class.getName(),
            GreetBean.class.getName() + ".label=Greet" });
    }

    @AfterClass
    public static void stop() {
        if (component != null) component.destroy();
        if (bob != null) bob.logout();
        if (TestDirectory.directory != null) TestDirectory.stop();
    }

    static String siplog() throws Exception {
        // Gives an empty string until the component has created the file, so the start-up loop
        // keeps waiting instead of failing.
        return siplog.exists() ? new String(Files.readAllBytes(siplog.toPath())) : "";
    }

    /** Waits for bob to hear the line (in the lobby, or the end of a call). */
    static void bobHears(String line) throws Exception {
        // Each poll waits up to 10 s and the wait starts again after every line that does not
        // match; the suffix match lets "ended" match "call <id> ended" and the bean's text match
        // after its "originator: " prefix.
        for (String s; (s = bobHears.poll(10, TimeUnit.SECONDS)) != null;) {
            if (s.endsWith(line)) return;
        }
        throw new AssertionError("bob did not hear " + line);
    }

    @Test
    public void a_theBeansStartWithTheMessengerAndTheirButtonsShowInRooms() throws Exception {
        DefaultLoginDialog login = window(DefaultLoginDialog.class);
        type(find(login, JTextField.class, "user"), "alice");
        type(find(login, JTextField.class, "password"), "alice");
        click(find(login, AbstractButton.class, "login"));
        Communicator c = window(Communicator.class);
        // The bean was initialised at login, before any room was open.
        assertEquals(1, GreetBean.inits.get());

        JList rooms = find(c, JList.class, "rooms");
        await(() -> rooms.getModel().getSize() == 1 ? c : null);
        // Queued on the event thread without waiting, so the test goes on to look for the
        // RoomFrame the room opens.
        javax.swing.SwingUtilities.invokeLater(() -> {
            rooms.setSelectedIndex(0);
            iIM._client.getChat().enterRoom((Conference) rooms.getSelectedValue());
        });
        RoomFrame f = window(RoomFrame.class);
        // The button is usable only once the room is joined, so the click waits for it to be
        // enabled.
        JButton greet = await(() -> {
            JButton b = find(f, JButton.class, "Greet");
            return b.isEnabled() ? b : null;
        });
        click(greet);
        bobHears("hello from the bean");
        assertEquals(1, GreetBean.inits.get());
    }

    /** bob sends alice a calendar message as the server's calendar agent does. */
    static void sendCalendar(String subject, String ical) throws Exception {
        // The subject names the kind of alarm; the calendar text goes in a single text/calendar
        // part.
        Message m = bob.getNotificationService().createMessage("alice@localhost");
        m.setHeader("subject", subject);
        MessagePart p = m.newPart();
        p.setContent(ical, "text/calendar");
        m.addPart(p);
        bob.getNotificationService().sendMessage(m, null);
    }

    @Test
    public void b_aCalendarMessageIsShownAsAReminder() throws Exception {
        // The expected text shows the summary bold and HTML-escaped, start and end, location, the
        // description with its "\;" unescaped, then the alarm's description.
        sendCalendar("calendar.alarm.event", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Team <meeting>\r\nLOCATION:Room 5\r\n"
                + "DTSTART:20991231T100000Z\r\nDTEND:20991231T110000Z\r\nDESCRIPTION:Bring the plan\\; and tea\r\n"
                + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nDESCRIPTION:In 15 minutes\r\nEND:VALARM\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n");
        // The same pattern as Date.toString, in the default zone and locale, so the expected times
        // follow the machine running the test.
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd hh:mm:ss zzz yyyy");
        // The two instants are 3,600,000 ms apart, one hour, as DTSTART and DTEND are.
        String start = f.format(new Date(4102394400000L)), end = f.format(new Date(4102398000000L));
        // Answering OK closes each reminder, so the next answer finds the next message's dialog.
        assertEquals("<html><b>Team &lt;meeting&gt;</b><br>" + start + " - " + end + "<br>Room 5<br>Bring the plan; and tea<br>In 15 minutes</html>",
                answer(JOptionPane.OK_OPTION));

        // an event without an end, and a task in a calendar (the client cuts it out)
        sendCalendar("calendar.alarm.event", "BEGIN:VEVENT\r\nSUMMARY:Lunch\r\nDTSTART:20991231T100000Z\r\nEND:VEVENT\r\n");
        // This event has no DTEND and no VCALENDAR around it, so only the text up to the start
        // time is checked.
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("<html><b>Lunch</b><br>" + start + " - "));
        sendCalendar("calendar.alarm.todo", "BEGIN:VCALENDAR\r\nBEGIN:VTODO\r\nSUMMARY:Report\r\nDUE:20991231T100000Z\r\nEND:VTODO\r\nEND:VCALENDAR\r\n");
        // A task shows "Due:" with its time; having no location or description, its text ends with
        // two empty breaks.
        assertEquals("<html><b>Report</b><br>Due: " + start + "<br><br></html>", answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void c_aCallToAContactGoesThroughTheMediaComponentAndACallInIsSentThere() throws Exception {
        Communicator c = window(Communicator.class);
        JTree contacts = find(c, JTree.class, "contacts");
        // bob's row is found by the "bob (" prefix, as his presence follows it; the await retries
        // while the tree is still filling.
        await(() -> {
            for (int r = 0; r < contacts.getRowCount(); r++) {
                if (contacts.getPathForRow(r).getLastPathComponent().toString().startsWith("bob (")) {
                    contacts.setSelectionRow(r);
                    return c;
                }
            }
            return null;
        });
        click(find(c, JMenuItem.class, "Call"));
        // The call is set up and torn down through the media component; the log line proves it
        // connected alice's number to bob's.
        assertEquals("The voice call has ended.", answer(JOptionPane.OK_OPTION));
        assertTrue(siplog(), siplog().contains("call from +1 555 0100 (alice@localhost) to +1 555 0101 (bob@localhost) established"));

        // bob calls alice: her client sends him to the gateway
        bob.getMediaService().initiate("alice@localhost/iIM");
        bobHears("ended");
        assertTrue(siplog(), siplog().contains("call from +1 555 0101 (bob@localhost) to +1 555 0100 (alice@localhost) established"));
    }

    /** Picks the file in the file chooser showing now. */
    static void choose(File f) throws Exception {
        // Looks through the showing dialogs for a JFileChooser and takes the first one found,
        // retrying until one shows.
        JFileChooser fc = await(() -> {
            for (Window w : Window.getWindows()) {
                List<JFileChooser> l = (w instanceof JDialog && w.isShowing())
                        ? SwingClientTest.all((JDialog) w, JFileChooser.class, new ArrayList<>()) : null;
                if (l != null && !l.isEmpty()) return l.get(0);
            }
            return null;
        });
        // Both steps run on the event thread and are waited for, so the chooser has the file
        // before the test goes on.
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    @Test
    public void d_anAttachmentGoesToTheUsersOfTheRoomAndOneReceivedIsShownAndSaved() throws Exception {
        byte[] bytes = new byte[300];
        // A byte pattern from i * 7 makes shifted or cut content show in the array comparisons.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        File file = new File(TestServer.dir, "plan.bin");
        Files.write(file.toPath(), bytes);
        // The room frame opened in a_ is still showing.
        RoomFrame f = window(RoomFrame.class);
        click(find(f, JMenuItem.class, "Attach File..."));
        choose(file);
        click(find(f, JMenuItem.class, "Send"));
        Message m = bobGets.poll(10, TimeUnit.SECONDS);
        // An attachment arrives as two parts: the file name first, then the file's bytes.
        assertEquals("plan.bin", m.getParts()[0].getContent());
        assertArrayEquals(bytes, m.getParts()[1].getInputStream().readAllBytes());

        // bob sends alice one as her client does
        m = bob.getNotificationService().createMessage("alice@localhost");
        MessagePart name = m.newPart();
        name.setContent("reply.bin", "text/plain");
        m.addPart(name);
        MessagePart content = m.newPart();
        // 200 bytes from offset 1, so the saved file must equal bytes 1 to 200 of the pattern; no
        // content type is given.
        content.setContent(new ByteArrayInputStream(bytes, 1, 200), null);
        m.addPart(content);
        bob.getNotificationService().sendMessage(m, null);
        File saved = new File(TestServer.dir, "saved.bin");
        // The client asks where to save what arrives, so the chooser is answered before the notice
        // is checked.
        choose(saved);
        JTextPane transcript = find(f, JTextPane.class, "transcript");
        await(() -> transcript.getDocument().getText(0, transcript.getDocument().getLength()).contains("An attachment arrived from bob.") ? f : null);
        // Waits for the full size, as the file may still be written after the notice shows.
        await(() -> saved.length() == 200 ? f : null);
        assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 1, 201), Files.readAllBytes(saved.toPath()));
    }
}
