/*
 * Drives the Swing client as alice through chats and rooms, while bob and at times carol act
 * through the collaboration library against one server started for the class. Setup gives alice
 * two contacts and logs her in through the login dialog. The tests then run in name order and
 * build on each other's state: bob's side of the chat, the rooms created or found, the listener
 * queues and which room window is current. Each Heard queue turns what one of bob's conferences
 * receives into text lines that tests consume in order. UI steps act on the event thread and wait
 * until windows, fields or transcript text appear.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.SwingClientTest.all;
import static com.meltatra.im.server.SwingClientTest.answer;
import static com.meltatra.im.server.SwingClientTest.await;
import static com.meltatra.im.server.SwingClientTest.click;
import static com.meltatra.im.server.SwingClientTest.find;
import static com.meltatra.im.server.SwingClientTest.session;
import static com.meltatra.im.server.SwingClientTest.type;
import static com.meltatra.im.server.SwingClientTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.chat.bean.RoomModeratedBean;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.dialogs.RoomSearchResults;
import com.meltatra.im.client.swing.login.DefaultLoginDialog;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.PresenceService;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chats and rooms in the Swing client, under a display, against the server started here: alice
 * uses the client, bob (and carol) the collaboration library. The client is one per program, so
 * the jobs run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwingChatTest {

    /**
     * bob's session is shared by all tests and logged out after the class.
     */
    static CollaborationSession bob;
    /** bob's side of the chat alice starts */
    static Conference chat;
    /**
     * One queue per conference bob joins: the chat, bob's lounge, alice's team room and bob's
     * panel.
     */
    static final Heard chatHeard = new Heard();
    static final Heard loungeHeard = new Heard();
    /** bob's side of alice's room */
    static Conference team;
    static final Heard teamHeard = new Heard();
    static final Heard panelHeard = new Heard();
    /**
     * Each entry pairs the room with the invitation bob received; test i expects it empty, so
     * every earlier invitation must have been taken.
     */
    static final BlockingQueue<Object[]> bobInvited = new LinkedBlockingQueue<>();

    /** What a room tells its listener, as lines (with the message where there is one). */
    static class Heard implements ConferenceListener {
        /**
         * Each entry is the line text, plus the message for message and status lines; event and
         * error lines have only the text.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        public void onMessageAdded(Message m) { queue.add(new Object[] {"message " + m.getOriginator(), m}); }
        public void onModeratedMessageAdded(Message m) { queue.add(new Object[] {"moderated " + m.getOriginator(), m}); }
        public void onModeratedMessageStatus(Message m, int status, String reason) { queue.add(new Object[] {"status " + status + " " + reason, m}); }
        public void onEvent(String event) {
            // One event string can carry several tuples, and each becomes its own line of status
            // and destination, such as "event 12 alice@localhost".
            for (Object t : new ConferenceEventHelper(event).getTuples()) {
                queue.add(new Object[] {"event " + ((ConferenceEventTuple) t).status + " " + ((ConferenceEventTuple) t).destination});
            }
        }
        public void onError(CollaborationException e) { queue.add(new Object[] {"error " + e.getMessage()}); }

        /** The next line starting so, skipping others, with its message. */
        Message next(String start) throws Exception {
            // Polls up to 10 seconds at a time and removes every non-matching line it passes, so a
            // later call cannot find those lines; waits must follow the order lines arrive in.
            for (Object[] o; (o = queue.poll(10, TimeUnit.SECONDS)) != null;) {
                // Returns null for matching event and error lines, which have no message.
                if (((String) o[0]).startsWith(start)) return (o.length > 1) ? (Message) o[1] : null;
            }
            // Thrown only when no line at all arrives within 10 seconds.
            throw new AssertionError("not heard: " + start);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Without a display the tests are skipped, not failed.
        Assume.assumeFalse("the client needs a display", GraphicsEnvironment.isHeadless());
        // user.home points to a new empty directory, so whatever the client keeps there starts
        // empty.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Properties conf = TestServer.config();
        conf.setProperty("iim_server.autosubscribe", "true");
        // The line appends carol's account, as user:password, to the server's passwd file before
        // the server starts.
        Files.write(new File(TestServer.dir, "passwd").toPath(), "carol:carol\n".getBytes(), StandardOpenOption.APPEND);
        TestServer.start(conf);
        // The address serves the session helper and the client's net.nms argument.
        SwingClientTest.url = "localhost:" + TestServer.port;
        // alice has bob and carol among her contacts
        CollaborationSession alice = session("alice");
        alice.getPersonalStoreService().createEntry("contact", "bob@localhost").save();
        alice.getPresenceService().subscribe("bob@localhost");
        alice.getPersonalStoreService().createEntry("contact", "carol@localhost").save();
        alice.getPresenceService().subscribe("carol@localhost");
        alice.logout();
        bob = session("bob");
        // The listener is in place before anything invites bob.
        bob.getConferenceService().addConferenceServiceListener((room, m) -> bobInvited.add(new Object[] {room, m}));
        bob.getPresenceService().publish(PresenceService.OPEN, null);
        iIM.main(new String[] { "net.nms=" + SwingClientTest.url });
        DefaultLoginDialog login = window(DefaultLoginDialog.class);
        type(find(login, JTextField.class, "user"), "alice");
        type(find(login, JTextField.class, "password"), "alice");
        click(find(login, AbstractButton.class, "login"));
        // The main window appearing shows the login went through.
        window(Communicator.class);
    }

    @AfterClass
    public static void stop() {
        // bob is null when setup stopped earlier, for example when the tests were skipped for lack
        // of a display.
        if (bob != null) bob.logout();
    }

    // --- driving the chat windows

    static RoomView currentRoom() throws Exception {
        RoomFrame f = window(RoomFrame.class);
        // The frame can show before it has a current view, so the lookup is retried until one
        // exists.
        return await(() -> f.getRoomViewContainer().getCurrentRoomView());
    }

    static JTextPane editor(RoomView rv) {
        return rv.getRoomEditorViewContainer().getBean().getTextEditorField();
    }

    /** Presses a key in the editor (the user types), then puts the text in. */
    static void typeIn(RoomView rv, String text) throws Exception {
        JTextPane e = editor(rv);
        // Both steps run on the event thread and are done when this returns; the key press makes
        // the editor see typing, which test b waits for, and replaceSelection inserts the text at
        // the caret.
        SwingUtilities.invokeAndWait(() -> {
            e.dispatchEvent(new KeyEvent(e, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
            e.replaceSelection(text);
        });
    }

    static void send(RoomView rv) throws Exception {
        AbstractButton b = rv.getRoomEditorViewContainer().getDefaultButton();
        // The test clicks the send button only once it is enabled.
        await(() -> b.isEnabled() ? b : null);
        click(b);
    }

    /** Waits until the room's transcript holds the text. */
    static void shows(RoomView rv, String text) throws Exception {
        try {
            await(() -> transcript(rv).contains(text) ? rv : null);
        } catch (AssertionError e) {
            // Rethrown with the whole transcript, so a failure shows what was there instead.
            throw new AssertionError("no " + text + " in " + transcript(rv));
        }
    }

    static void doubleClick(java.awt.Component c) throws Exception {
        // A click count of 2 makes this a double click; invokeLater does not wait, so the test is
        // not held while the handler opens windows. The position is not used to select anything,
        // since selection is set beforehand.
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2, false)));
    }

    /** The option pane showing now (left unanswered). */
    static JOptionPane pane() throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs are searched, and the first option pane found is returned.
                List<JOptionPane> p = (w instanceof JDialog && w.isShowing()) ? all((JDialog) w, JOptionPane.class, new ArrayList<>()) : null;
                if (p != null && !p.isEmpty()) return p.get(0);
            }
            return null;
        });
    }

    /** Answers the input dialog showing now with the text. */
    static void input(String text) throws Exception {
        JOptionPane p = pane();
        // The value is set on the pane, and then the helper answers OK.
        SwingUtilities.invokeAndWait(() -> p.setInputValue(text));
        answer(JOptionPane.OK_OPTION);
    }

    /** Fills in the fields of the dialog showing now, in order, and answers OK. */
    static String fill(String... texts) throws Exception {
        List<JTextField> fields = all(pane(), JTextField.class, new ArrayList<>());
        // Texts go to the fields in component order; more texts than fields throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) type(fields.get(i), texts[i]);
        return answer(JOptionPane.OK_OPTION);
    }

    /** The names of the rooms in the room list. */
    static String rooms(JList list) {
        StringBuilder b = new StringBuilder();
        // Every name ends with a newline, so contains("The team\n") matches a whole name and not a
        // name that only starts so.
        for (int i = 0; i < list.getModel().getSize(); i++) b.append(((Conference) list.getModel().getElementAt(i)).getDisplayName()).append('\n');
        return b.toString();
    }

    /** Enters the room of the room list by a double click; returns its view once shown. */
    static RoomView enter(String name) throws Exception {
        JList list = find(window(Communicator.class), JList.class, "rooms");
        // The row is selected on the event thread before the double click is dispatched; an
        // unknown name selects nothing, and the wait below then fails.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (name.equals(((Conference) list.getModel().getElementAt(i)).getDisplayName())) list.setSelectedIndex(i);
            }
        });
        doubleClick(list);
        // Every showing room frame is searched, because rooms open in separate windows once
        // chat.tab is false in test j.
        RoomFrame f = await(() -> {
            for (Window w : Window.getWindows()) {
                RoomView rv = (w instanceof RoomFrame && w.isShowing()) ? ((RoomFrame) w).getRoomViewContainer().getCurrentRoomView() : null;
                if (rv != null && name.equals(rv.getConference().getDisplayName())) return (RoomFrame) w;
            }
            return null;
        });
        return f.getRoomViewContainer().getCurrentRoomView();
    }

    /** Chooses the menu item of the window of the room view. */
    static void menu(RoomView rv, String item) throws Exception {
        click(find(SwingUtilities.getWindowAncestor(rv), AbstractButton.class, item));
    }

    static String transcript(RoomView rv) throws Exception {
        JTextPane t = find(rv, JTextPane.class, "transcript");
        // Whitespace runs become single spaces, so expected text matches across line breaks.
        return t.getDocument().getText(0, t.getDocument().getLength()).replaceAll("\\s+", " ");
    }

    /** A message to the room with the HTML text. */
    static Message text(Conference c, String html) throws Exception {
        Message m = c.createMessage();
        MessagePart p = m.newPart();
        // Messages are sent as HTML, so the client shows the markup as formatting.
        p.setContent(html, "text/html");
        m.addPart(p);
        return m;
    }

    // --- the jobs

    @Test
    public void a_aChatWithAContactInvitesItAndCarriesFormattedText() throws Exception {
        Communicator c = window(Communicator.class);
        JTree tree = find(c, JTree.class, "contacts");
        // Selects the first contact of the first group through the path root, group, contact; the
        // title check below expects that contact to be bob.
        SwingUtilities.invokeAndWait(() -> {
            TreeModel m = tree.getModel();
            Object group = m.getChild(m.getRoot(), 0);
            tree.setSelectionPath(new TreePath(new Object[] {m.getRoot(), group, m.getChild(group, 0)}));
        });
        doubleClick(tree);
        RoomView rv = currentRoom();
        // Pressing B before typing makes the text bold, as the check of the invitation's content
        // expects.
        click(find(window(RoomFrame.class), AbstractButton.class, "B"));
        typeIn(rv, "hello bob");
        send(rv);
        // the first message is the invitation into a private room
        Object[] invite = bobInvited.poll(10, TimeUnit.SECONDS);
        assertNotNull("no invitation", invite);
        InviteMessage m = (InviteMessage) invite[1];
        assertEquals("alice@localhost", m.getOriginator());
        assertEquals("text/html", m.getContentType());
        assertTrue(m.getContent(), m.getContent().matches("(?s).*<b>.*hello bob.*</b>.*"));
        // The conference is kept for later tests, and bob joins it with chatHeard.
        chat = (Conference) invite[0];
        assertTrue(!chat.isPublic());
        chat.join(chatHeard);
        chat.addMessage(text(chat, "hi <i>alice</i>"));
        shows(rv, "bob: hi alice");
        RoomFrame f = window(RoomFrame.class);
        // The frame's title becomes bob's name once he has answered.
        await(() -> "bob".equals(f.getTitle()) ? rv : null);
        typeIn(rv, "how are you");
        send(rv);
        Message answer = chatHeard.next("message alice@localhost");
        assertEquals("text/html", answer.getContentType());
        assertTrue(answer.getContent(), answer.getContent().contains("how are you"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences; "x hi alice y" gives two pieces, one occurrence, so bob's message is shown
        // once.
        assertEquals(1, transcript(rv).split("hi alice", -1).length - 1);
    }

    @Test
    public void b_typingIsToldBothWays() throws Exception {
        RoomView rv = currentRoom();
        typeIn(rv, "fine");
        // Typing gives bob one event line about alice and sending gives another, and they are
        // awaited in that order.
        chatHeard.next("event 9 alice@localhost");
        send(rv);
        chatHeard.next("event 10 alice@localhost");
        chat.setTyping(true);
        // The label shows bob typing and goes back to a single space when he stops.
        JLabel typing = await(() -> all(rv, JLabel.class, new ArrayList<>()).stream().filter(l -> "bob is typing...".equals(l.getText())).findFirst().orElse(null));
        chat.setTyping(false);
        await(() -> " ".equals(typing.getText()) ? typing : null);
    }

    @Test
    public void c_theChatIsSavedToAFile() throws Exception {
        RoomFrame f = window(RoomFrame.class);
        click(find(f, AbstractButton.class, "Save..."));
        // The chooser is looked up in whatever showing dialog holds one.
        JFileChooser chooser = await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JFileChooser.class, new ArrayList<>()).isEmpty()) {
                    return all((JDialog) w, JFileChooser.class, new ArrayList<>()).get(0);
                }
            }
            return null;
        });
        // A new directory means the file does not exist before saving.
        File saved = new File(Files.createTempDirectory("saved").toFile(), "chat.html");
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(saved);
            chooser.approveSelection();
        });
        // The test waits until the file has content before reading it.
        await(() -> saved.length() > 0 ? saved : null);
        String html = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // bob's markup is kept in the saved HTML.
        assertTrue(html, html.contains("hi <i>alice</i>") && html.contains("how are you"));
    }

    @Test
    public void d_anInvitationIsAcceptedIntoANewChatOrTheOpenOne() throws Exception {
        // from carol, whom alice has no chat with: a new tab
        CollaborationSession carol = session("carol");
        Heard carolHeard = new Heard();
        // carol sets up a conference and invites alice to it, then waits for the event line about
        // alice.
        Conference c = carol.getConferenceService().setupConference(carolHeard, Conference.MANAGE);
        c.invite(new String[] {"alice@localhost"}, text(c, "<u>join me</u>"), null);
        carolHeard.next("event 12 alice@localhost");
        RoomFrame f = window(RoomFrame.class);
        // alice has no chat with carol, so the frame gains a second view and the invitation shows
        // there.
        RoomView rv = await(() -> f.getRoomViewContainer().getRoomViews().size() == 2 ? f.getRoomViewContainer().getCurrentRoomView() : null);
        shows(rv, "carol: join me");
        assertTrue(rv.isOnetoOneChat());
        carol.logout();
        // from bob, with whom alice chats: the chat open with him takes it
        Conference c2 = bob.getConferenceService().setupConference(new Heard(), Conference.MANAGE);
        c2.invite(new String[] {"alice@localhost"}, text(c2, "over here"), null);
        // The first view is the chat with bob; his new invitation is shown in it and no third view
        // opens.
        RoomView withBob = (RoomView) f.getRoomViewContainer().getRoomViews().get(0);
        shows(withBob, "bob: over here");
        assertEquals(2, f.getRoomViewContainer().getRoomViews().size());
    }

    @Test
    public void e_roomsAreCreatedFoundJoinedAndLeft() throws Exception {
        Communicator c = window(Communicator.class);
        click(find(c, JMenuItem.class, "New Room..."));
        // The first field takes the room ID and the second its display name.
        fill("team", "The team");
        JList list = find(c, JList.class, "rooms");
        await(() -> rooms(list).contains("The team\n") ? list : null);
        // an ID that is taken is refused
        click(find(c, JMenuItem.class, "New Room..."));
        fill("team", "Another team");
        // A taken ID makes the client show this error, whose text answer returns.
        assertEquals("A room of that name exists already.", answer(JOptionPane.OK_OPTION));
        // bob's room is found and added to alice's rooms
        Conference lounge = bob.getConferenceService().setupPublicConference("lounge", loungeHeard, Conference.WRITE);
        lounge.setDisplayName("Bob's lounge");
        lounge.save();
        click(find(c, JMenuItem.class, "Find Rooms..."));
        // The search text is the prefix of the room ID.
        input("lou");
        RoomSearchResults results = window(RoomSearchResults.class);
        JList found = all(results, JList.class, new ArrayList<>()).get(0);
        assertEquals("Bob's lounge\n", rooms(found));
        SwingUtilities.invokeAndWait(() -> found.setSelectedIndex(0));
        click(find(results, AbstractButton.class, "OK"));
        await(() -> rooms(list).contains("Bob's lounge\n") ? list : null);
        // A separate library session checks that the found room was saved among alice's conference
        // entries under its destination.
        CollaborationSession again = session("alice");
        assertNotNull(again.getPersonalStoreService().getEntry("conference", lounge.getDestination()));
        again.logout();
        // entered and left
        RoomView rv = enter("Bob's lounge");
        // Entering gives bob an event line about alice.
        loungeHeard.next("event 12 alice@localhost");
        lounge.addMessage(text(lounge, "welcome"));
        shows(rv, "bob: welcome");
        menu(rv, "Close");
        // Closing the window gives bob a further event line about alice.
        loungeHeard.next("event 11 alice@localhost");
    }

    @Test
    public void f_theOwnerSetsTheSubjectAndAGuestMayNot() throws Exception {
        RoomView rv = enter("The team");
        // bob fetches the room alice created in test e by its ID and joins it.
        team = bob.getConferenceService().getPublicConference("team");
        team.join(teamHeard);
        menu(rv, "Set Subject...");
        input("Plans");
        // The subject reaches bob as a message from alice with a subject header.
        assertEquals("Plans", teamHeard.next("message alice@localhost").getHeader("subject"));
        shows(rv, "alice set the subject: Plans");
        // The frame's title becomes the display name followed by the subject.
        await(() -> "The team: Plans".equals(((RoomFrame) SwingUtilities.getWindowAncestor(rv)).getTitle()) ? rv : null);
        // in bob's room alice is no moderator
        RoomView guest = enter("Bob's lounge");
        menu(guest, "Set Subject...");
        // In bob's room alice is refused, and answer returns the refusal text.
        assertEquals("You do not have the access privilege for that.", answer(JOptionPane.OK_OPTION));
        menu(guest, "Close");
        loungeHeard.next("event 11 alice@localhost");
    }

    @Test
    public void g_aModeratorApprovesAQueuedMessage() throws Exception {
        RoomView rv = currentRoom();
        assertEquals("The team", rv.getConference().getDisplayName());
        // bob leaves before moderation starts, so his rejoin below gets the access level of a
        // moderated room.
        team.leave();
        menu(rv, "Start Moderating");
        shows(rv, "The room is moderated now.");
        RoomModeratedBean queue = await(() -> all(rv, RoomModeratedBean.class, new ArrayList<>()).stream().filter(b -> b.isShowing()).findFirst().orElse(null));
        // bob enters as a visitor, who may only ask
        team.join(teamHeard);
        assertEquals(Conference.READ, team.getAccessLevel());
        // bob's request with status 32 goes to the moderator; bob is told through a status-34 line
        // whose reason header is checked.
        team.sendModeratedMessage(text(team, "may I ask?"), 32, null);
        assertEquals("Your message waits for the moderator.", teamHeard.next("status 34").getHeader("moderation-reason"));
        JList questions = all(queue, JList.class, new ArrayList<>()).get(0);
        // The moderator's queue must list exactly that one request before it is approved.
        await(() -> questions.getModel().getSize() == 1 ? questions : null);
        SwingUtilities.invokeAndWait(() -> questions.setSelectedIndex(0));
        click(find(queue, AbstractButton.class, "Approve"));
        // the room gets it, then its author hears it was approved
        assertEquals("may I ask?", teamHeard.next("moderated bob@localhost").getContent());
        teamHeard.next("status 36");
        shows(rv, "bob: may I ask?");
        // bob leaves; test i joins him again.
        team.leave();
    }

    @Test
    public void h_withoutTheRightToSpeakAUserAsksTheModerator() throws Exception {
        // The panel is created with READ access, so alice may only read and must ask to speak.
        Conference panel = bob.getConferenceService().setupPublicConference("panel", panelHeard, Conference.READ);
        panel.setDisplayName("The panel");
        panel.save();
        click(find(window(Communicator.class), JMenuItem.class, "Find Rooms..."));
        input("panel");
        RoomSearchResults results = window(RoomSearchResults.class);
        // The first search result is selected and added to alice's rooms.
        SwingUtilities.invokeAndWait(() -> all(results, JList.class, new ArrayList<>()).get(0).setSelectedIndex(0));
        click(find(results, AbstractButton.class, "OK"));
        RoomView rv = enter("The panel");
        shows(rv, "You can only read this room.");
        shows(rv, "The room is moderated now.");
        typeIn(rv, "may I speak?");
        send(rv);
        // alice's message reaches bob as a status-32 request, with alice as originator.
        Message asked = panelHeard.next("status 32");
        assertEquals("alice@localhost", asked.getOriginator());
        // bob answers the same message with status 36 and a reason, and alice's view shows both.
        panel.sendModeratedMessage(asked, 36, "go ahead");
        shows(rv, "Approved: may I speak? go ahead");
        menu(rv, "Close");
        panelHeard.next("event 11 alice@localhost");
    }

    @Test
    public void i_othersAreInvitedAndADeclineIsHeard() throws Exception {
        RoomView rv = currentRoom();
        assertEquals("The team", rv.getConference().getDisplayName());
        team.join(teamHeard);
        JList participants = find(rv, JList.class, "participants");
        // Two participants means alice and bob are both in the room.
        await(() -> participants.getModel().getSize() == 2 ? participants : null);
        CollaborationSession carol = session("carol");
        BlockingQueue<Object[]> carolInvited = new LinkedBlockingQueue<>();
        // carol's listener is set before she comes online and before alice invites.
        carol.getConferenceService().addConferenceServiceListener((room, m) -> carolInvited.add(new Object[] {room, m}));
        carol.getPresenceService().publish(PresenceService.OPEN, null);
        menu(rv, "Invite...");
        InviteUsers d = window(InviteUsers.class);
        JList users = all(d, JList.class, new ArrayList<>()).get(0);
        // The invite dialog must list two users before both are selected.
        await(() -> users.getModel().getSize() == 2 ? users : null);
        SwingUtilities.invokeAndWait(() -> users.setSelectionInterval(0, 1));
        click(find(d, AbstractButton.class, "OK"));
        input("come to the team");
        Object[] invite = carolInvited.poll(10, TimeUnit.SECONDS);
        assertEquals(rv.getConference().getDestination(), ((Conference) invite[0]).getDestination());
        InviteMessage m = (InviteMessage) invite[1];
        assertEquals("come to the team", m.getContent());
        // bob, in the room already, is not invited; carol once
        assertNull(carolInvited.poll(1, TimeUnit.SECONDS));
        assertTrue(bobInvited.isEmpty());
        // the inviting room hears the decline (and logs it)
        Manager.NetLertProperties.setProperty("debug", "true");
        m.rsvp(false);
        File log = new File(Manager.getLogFiles()[0]);
        await(() -> log.isFile() && new String(Files.readAllBytes(log.toPath())).contains("Message from carol@localhost") ? log : null);
        Manager.NetLertProperties.remove("debug");
        carol.logout();
        team.leave();
    }

    @Test
    public void j_closingTheChatsLeavesTheRoomsOfEveryWindow() throws Exception {
        // a window of its own for each room
        Manager.userSettings.setProperty("chat.tab", "false");
        RoomView lounge = enter("Bob's lounge");
        loungeHeard.next("event 12 alice@localhost");
        RoomView panel = enter("The panel");
        panelHeard.next("event 12 alice@localhost");
        assertTrue(SwingUtilities.getWindowAncestor(lounge) != SwingUtilities.getWindowAncestor(panel));
        // Closing the client's chat on the event thread must leave every open room, and bob's
        // three queues each await an event line about alice.
        SwingUtilities.invokeAndWait(() -> iIM._client.getChat().close());
        chatHeard.next("event 11 alice@localhost");
        loungeHeard.next("event 11 alice@localhost");
        panelHeard.next("event 11 alice@localhost");
        assertTrue(!lounge.isShowing() && !panel.isShowing());
    }
}
