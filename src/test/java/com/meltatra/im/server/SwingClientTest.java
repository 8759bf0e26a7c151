/*
 * Tests the Swing client from the login dialog to exit, and holds the helpers that this class and
 * SwingClientBeansCallsTest use to drive Swing. Setup enables registration and autosubscribe, adds
 * carol's password, writes an ACL, stores alice's contact and room, subscribes carol to alice's
 * presence, then starts the client. The helpers run their checks on the event thread: await polls
 * a callable there, window and find locate showing windows and components, and click, type and
 * answer act on them. The tests share the one client, and each relies on the state the earlier
 * ones leave, from a_'s login dialog to g_'s exit.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.dialogs.AboutDialog;
import com.meltatra.im.client.swing.dialogs.AddContactByUID;
import com.meltatra.im.client.swing.dialogs.Status;
import com.meltatra.im.client.swing.login.DefaultLoginDialog;
import com.meltatra.im.client.swing.login.RegisterDialog;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.Conference;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Swing client (iIM) driven as a user drives it, under a display (.ci/run gives it Xvfb),
 * against the server started here. The client is one per program, so the jobs run in order:
 * register, log in, the buddy list (contacts and rooms), status, add a contact, About, exit.
 * carol watches alice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwingClientTest {

    static String url;
    static CollaborationSession carol;
    /**
     * Presence lines as "uid status note", filled by carol's listener and drained by
     * carolHears(String).
     */
    static final BlockingQueue<String> carolHears = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        Assume.assumeFalse("the client needs a display", GraphicsEnvironment.isHeadless());
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Properties conf = TestServer.config();
        // Registration is needed by a_, which creates dave from the login dialog.
        conf.setProperty("iim.register.enable", "true");
        conf.setProperty("iim_server.autosubscribe", "true");
        // Appended so that the users already in the file stay.
        Files.write(new File(TestServer.dir, "passwd").toPath(), "carol:carol\n".getBytes(), StandardOpenOption.APPEND);
        // the server's policy keeps alice from changing her settings
        File acls = new File(TestServer.dir, "config/acls");
        acls.mkdirs();
        // b_ checks that the client reads this ACL at login and sets
        // Manager.ALLOW_SETTINGS_CHANGES to false.
        Files.write(new File(acls, "sysSaveUserSettings.acl").toPath(), "u:bob\nd:false\n".getBytes());
        // The instance directory points the server at the config/acls written above.
        conf.setProperty("iim.instancedir", TestServer.dir.getPath());
        TestServer.start(conf);
        url = "localhost:" + TestServer.port;
        // alice has bob among her Friends; carol watches alice
        CollaborationSession alice = session("alice");
        PersonalContact c = (PersonalContact) alice.getPersonalStoreService().createEntry("contact", "bob@localhost");
        c.addToGroup("Friends");
        c.save();
        // alice's subscription lets her client show bob's presence, which c_ follows.
        alice.getPresenceService().subscribe("bob@localhost");
        // and a room she subscribed to
        Conference lobby = alice.getConferenceService().setupPublicConference("lobby", null, Conference.WRITE);
        lobby.setDisplayName("The lobby");
        lobby.save();
        PersonalConference entry = (PersonalConference) alice.getPersonalStoreService().createEntry("conference", lobby.getDestination());
        entry.setAddress(lobby.getDestination());
        entry.save();
        alice.logout();
        carol = session("carol");
        // The listener is added before subscribing and publishing, so no presence line sent in
        // reply is missed.
        carol.getPresenceService().addPresenceServiceListener(new PresenceServiceListener() {
            public void onPresence(String uid, String status, String note) {
                carolHears.add(uid + " " + status + " " + note);
            }

            public void onSubscribeRequest(String uid) {
            }
        });
        carol.getPresenceService().subscribe("alice@localhost");
        carol.getPresenceService().publish(PresenceService.OPEN, null);
        // The client starts last, when the stored data and carol's watch are in place.
        iIM.main(new String[] { "net.nms=" + url });
    }

    @AfterClass
    public static void stop() {
        if (carol != null) carol.logout();
    }

    /** Waits for carol to hear the presence line (what she hears before it is skipped). */
    static void carolHears(String line) throws Exception {
        // Exact equality here, not a suffix; lines that differ are consumed and each poll waits up
        // to 10 s.
        for (String s; (s = carolHears.poll(10, TimeUnit.SECONDS)) != null;) {
            if (s.equals(line)) return;
        }
        throw new AssertionError("carol did not hear " + line);
    }

    static CollaborationSession session(String user) throws Exception {
        // Resource "test", apart from the client's own resource iIM.
        return new CollaborationSessionFactory().getSession(url, user + "@localhost/test", user, null);
    }

    // --- driving the screens

    /** Waits up to 10 s for a non-null value. */
    static <T> T await(Callable<T> c) throws Exception {
        // Up to 100 tries 100 ms apart, so about 10 s plus the time of the calls.
        for (int i = 0; i < 100; i++) {
            AtomicReference<T> r = new AtomicReference<>();
            // The callable runs on the event thread, reading Swing state where it changes; a
            // checked exception is wrapped, and invokeAndWait then throws, ending the wait at
            // once.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    r.set(c.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            if (r.get() != null) return r.get();
            Thread.sleep(100);
        }
        throw new AssertionError("waited in vain");
    }

    /** The showing window of the class. */
    static <T extends Window> T window(Class<T> type) throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows count, so hidden or disposed ones of the same class are
                // skipped; the first in getWindows order wins.
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            }
            return null;
        });
    }

    static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
        // A JMenu's items are not among its components, so getMenuComponents is used to reach menu
        // items; the walk is depth first, each parent before its children.
        Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (Component child : children) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) all((Container) child, type, found);
        }
        return found;
    }

    /** The component of the type in the window, named or with that text. */
    static <T extends Component> T find(Container c, Class<T> type, String nameOrText) {
        for (T t : all(c, type, new ArrayList<>())) {
            // Buttons and labels match by name or text, other components only by name; the first
            // match in depth-first order is returned.
            String text = (t instanceof AbstractButton) ? ((AbstractButton) t).getText()
                    : (t instanceof JLabel) ? ((JLabel) t).getText() : null;
            if (nameOrText.equals(t.getName()) || nameOrText.equals(text)) return t;
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + nameOrText);
    }

    /** Clicks later, so that a modal dialog the click opens does not hold the test. */
    static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    static void type(JTextField f, String text) throws Exception {
        // Waited for, so the field holds the text before the next step reads it.
        SwingUtilities.invokeAndWait(() -> f.setText(text));
    }

    /** The message of the option pane showing now, which is then answered with value. */
    static String answer(Object value) throws Exception {
        JOptionPane pane = await(() -> {
            for (Window w : Window.getWindows()) {
                // An option pane's dialog has the JOptionPane as its content pane's first child.
                Container content = (w instanceof JDialog && w.isShowing()) ? ((JDialog) w).getContentPane() : null;
                if (content != null && content.getComponentCount() > 0 && content.getComponent(0) instanceof JOptionPane) {
                    return (JOptionPane) content.getComponent(0);
                }
            }
            return null;
        });
        // The message is read before answering; setValue closes the dialog and gives value to the
        // call that showed it.
        String msg = String.valueOf(pane.getMessage());
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        return msg;
    }

    /** The contact list as text, a line a node (read on the event thread, in await). */
    static String contacts(Communicator c) {
        JTree tree = find(c, JTree.class, "contacts");
        StringBuilder b = new StringBuilder();
        TreeModel m = tree.getModel();
        // Two levels only: each group under the root, then its entries indented two spaces, as in
        // "Friends\n  bob (Online)\n".
        for (int g = 0; g < m.getChildCount(m.getRoot()); g++) {
            Object group = m.getChild(m.getRoot(), g);
            b.append(group).append('\n');
            for (int i = 0; i < m.getChildCount(group); i++) b.append("  ").append(m.getChild(group, i)).append('\n');
        }
        return b.toString();
    }

    static Communicator communicator() throws Exception {
        return window(Communicator.class);
    }

    // --- the jobs

    @Test
    public void a_registerANewUserFromTheLoginDialog() throws Exception {
        DefaultLoginDialog login = window(DefaultLoginDialog.class);
        click(find(login, AbstractButton.class, "register"));
        RegisterDialog form = window(RegisterDialog.class);
        type(find(form, JTextField.class, "username"), "dave");
        type(find(form, JTextField.class, "password"), "secret");
        click(find(form, AbstractButton.class, "OK"));
        assertEquals("Your account at localhost was created.", answer(JOptionPane.OK_OPTION));
        // Logging in as dave proves the account was made with the password typed.
        new CollaborationSessionFactory().getSession(url, "dave@localhost/test", "secret", null).logout();

        // a taken name is refused
        click(find(login, AbstractButton.class, "register"));
        form = window(RegisterDialog.class);
        type(find(form, JTextField.class, "username"), "bob");
        type(find(form, JTextField.class, "password"), "x");
        click(find(form, AbstractButton.class, "OK"));
        // bob already exists on the server, so registering him again is refused.
        assertEquals("That user ID is taken already.", answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void b_wrongPasswordIsShownThenLoginShowsTheBuddyList() throws Exception {
        DefaultLoginDialog login = window(DefaultLoginDialog.class);
        type(find(login, JTextField.class, "user"), "alice");
        type(find(login, JTextField.class, "password"), "wrong");
        click(find(login, AbstractButton.class, "login"));
        JLabel error = find(login, JLabel.class, "error");
        // A failed login leaves the dialog open with its error label set.
        await(() -> "Wrong user ID or password.".equals(error.getText()) ? error : null);
        assertTrue(login.isShowing());

        type(find(login, JTextField.class, "password"), "alice");
        click(find(login, AbstractButton.class, "login"));
        Communicator c = communicator();
        assertEquals("alice - Instant Messenger", c.getTitle());
        // Only "bob (" is matched, as the presence text after it changes.
        await(() -> contacts(c).contains("Friends\n  bob (") ? c : null);
        await(() -> "Online".equals(find(c, JLabel.class, "status").getText()) ? c : null);
        JList rooms = find(c, JList.class, "rooms");
        await(() -> rooms.getModel().getSize() == 1 && "The lobby".equals(((Conference) rooms.getModel().getElementAt(0)).getDisplayName()) ? c : null);
        // the policy the server keeps for alice was read at login
        assertFalse(Manager.ALLOW_SETTINGS_CHANGES);
        assertTrue(Manager.ALLOW_CHAT);
        // Logging in publishes alice as OPEN with no note.
        carolHears("alice@localhost OPEN null");
    }

    @Test
    public void c_contactsComingOnlineAndAwayAreShown() throws Exception {
        Communicator c = communicator();
        // bob is shown offline until the session below logs in.
        await(() -> contacts(c).contains("bob (Offline)") ? c : null);
        CollaborationSession bob = session("bob");
        bob.getPresenceService().publish(PresenceService.OPEN, null);
        await(() -> contacts(c).contains("bob (Online)") ? c : null);
        bob.getPresenceService().publish(PresenceService.AWAY, "lunch");
        await(() -> contacts(c).contains("bob (Away: lunch)") ? c : null);
        bob.logout();
        await(() -> contacts(c).contains("bob (Offline)") ? c : null);
    }

    @Test
    public void d_statusChangeIsPublished() throws Exception {
        Communicator c = communicator();
        click(find(c, JMenuItem.class, "Change Status..."));
        Status s = window(Status.class);
        SwingUtilities.invokeAndWait(() -> find(s, JRadioButton.class, "Away").setSelected(true));
        // The first text field in depth-first order takes the note.
        type(all(s, JTextField.class, new ArrayList<>()).get(0), "meeting");
        click(find(s, AbstractButton.class, "OK"));
        carolHears("alice@localhost AWAY meeting");
        await(() -> "Away: meeting".equals(find(c, JLabel.class, "status").getText()) ? c : null);
    }

    @Test
    public void e_addContactByUidStoresAndShowsIt() throws Exception {
        Communicator c = communicator();
        click(find(c, JMenuItem.class, "Add Contact..."));
        AddContactByUID d = window(AddContactByUID.class);
        // no uid: the dialog says so and stays
        click(find(d, AbstractButton.class, "OK"));
        assertEquals("Enter a user ID.", answer(JOptionPane.OK_OPTION));
        assertTrue(d.isShowing());
        type(all(d, JTextField.class, new ArrayList<>()).get(0), "dave");
        click(find(d, AbstractButton.class, "OK"));
        // (?s) lets the pattern span lines: the Contacts group, any entries, then dave with his
        // presence.
        await(() -> contacts(c).matches("(?s)Contacts\n(  [^\n]*\n)*  dave \\(.*") ? c : null);
        // A new session checks that the contact was stored on the server in the Contacts group.
        CollaborationSession again = session("alice");
        PersonalStoreEntry e = again.getPersonalStoreService().getEntry("contact", "dave@localhost");
        again.logout();
        assertTrue(((PersonalContact) e).getGroups().contains("Contacts"));
    }

    @Test
    public void f_aboutShowsTheSession() throws Exception {
        Communicator c = communicator();
        click(find(c, JMenuItem.class, "About"));
        AboutDialog about = window(AboutDialog.class);
        JTable details = all(about, JTable.class, new ArrayList<>()).get(0);
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < details.getRowCount(); r++) b.append(details.getValueAt(r, 0)).append('=').append(details.getValueAt(r, 1)).append('\n');
        // The client logs in with resource iIM.
        assertTrue(b.toString(), b.toString().contains("User ID=alice\nResource=iIM\n"));
        assertTrue(b.toString(), b.toString().contains("Server port=" + TestServer.port + "\n"));
        SwingUtilities.invokeAndWait(about::dispose);
    }

    @Test
    public void g_exitLogsOutAndClosesTheWindows() throws Exception {
        Communicator c = communicator();
        Manager._is_applet = true; // the test's JVM goes on: no System.exit
        click(find(c, JMenuItem.class, "Exit"));
        // Answering No keeps the messenger open.
        assertEquals("Do you want to exit the messenger?", answer(JOptionPane.NO_OPTION));
        assertTrue(c.isShowing());
        click(find(c, JMenuItem.class, "Exit"));
        answer(JOptionPane.YES_OPTION);
        // Logging out publishes alice as CLOSED.
        carolHears("alice@localhost CLOSED null");
        // Waits until the window is disposed.
        await(() -> c.isDisplayable() ? null : c);
        assertFalse(com.meltatra.im.client.swing.Client.isConnected());
    }
}
