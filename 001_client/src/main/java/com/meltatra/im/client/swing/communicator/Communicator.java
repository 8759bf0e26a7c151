/*
 * Builds the main window and keeps it in step with the static managers. The constructor assembles
 * menus and tabs, registers the frame as presence listener, restores saved bounds and draws the
 * contact tree once. Menu choices reach actionPerformed and go to dialog-driven methods that call
 * the managers and then redraw the tree or the room list. Presence callbacks are moved onto the
 * Swing event thread before the tree is rebuilt. The tree holds group names under a hidden root
 * with Contact leaves beneath them, and the status label and the renderer share statusText and
 * statusIcon.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.ImageDirectory;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.MediaManager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.dialogs.AboutDialog;
import com.meltatra.im.client.swing.dialogs.AddContactByUID;
import com.meltatra.im.client.swing.dialogs.RoomSearchResults;
import com.meltatra.im.client.swing.dialogs.Status;
import com.meltatra.im.client.swing.iIMFrame;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The main window: the contact list by group with each contact's presence, the subscribed
 * rooms, and the user's own status. A double click on a contact starts a chat with it. Its menu
 * changes the status, adds a contact, calls the selected contact (where the server has a media
 * gateway), creates a room, finds rooms to subscribe to, opens the settings and the About
 * dialog, and exits.
 */
public class Communicator extends iIMFrame implements PresenceServiceListener {

    /**
     * Shared by all instances and by Contact.toString; menu texts, mnemonics and status names are
     * looked up in it.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    /**
     * Key of the user property that holds the window bounds as "x,y,width,height", written by
     * saveBuddyListSettings and read by savedBounds.
     */
    private static final String BOUNDS = "buddylist.bounds";

    /**
     * Static, so getRoomListPanel reaches it without a frame; each constructor run with room
     * access replaces it, and it stays null when room access is off.
     */
    private static RoomListPanel _roomListPanel;

    private DefaultMutableTreeNode _root = new DefaultMutableTreeNode();
    /**
     * The model reloads from _root after every rebuild, so _root must stay its root.
     */
    private DefaultTreeModel _model = new DefaultTreeModel(_root);
    private JTree _tree = new JTree(_model);
    private JLabel _statusLabel = new JLabel();
    private JMenuItem _miStatus;
    private JMenuItem _miAddContact;
    private JMenuItem _miCall;
    private JMenuItem _miNewRoom;
    private JMenuItem _miFindRooms;
    private JMenuItem _miSettings;
    private JMenuItem _miAbout;
    private JMenuItem _miExit;
    /**
     * Guards close so that the listener removal and dispose run only once.
     */
    private boolean _closed = false;

    public Communicator() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu(bundle.getString("Communicator_menu_file"));
        _miStatus = item(file, "Communicator_mi_status");
        _miAddContact = item(file, "Communicator_mi_addcontact");
        _miCall = item(file, "Communicator_mi_call");
        _miNewRoom = item(file, "Communicator_mi_newroom");
        _miFindRooms = item(file, "Communicator_mi_findrooms");
        _miSettings = item(file, "Communicator_mi_settings");
        file.addSeparator();
        _miExit = item(file, "Communicator_mi_exit");
        JMenu help = new JMenu(bundle.getString("Communicator_menu_help"));
        _miAbout = item(help, "Communicator_mi_about");
        bar.add(file);
        bar.add(help);
        setJMenuBar(bar);
        // Each item is made in any case but disabled, or for calls hidden, when the matching
        // Manager flag or the media check says no, so actionPerformed sees only permitted choices.
        _miStatus.setEnabled(Manager.ALLOW_PRESENCE_CHANGES && Manager.ALLOW_PRESENCE_PUBLISH);
        _miAddContact.setEnabled(Manager.ALLOW_CONTACT_MANAGEMENT);
        _miCall.setVisible(MediaManager.isMediaEnabled());
        _miNewRoom.setEnabled(Manager.ALLOW_ROOM_MANAGEMENT);
        _miFindRooms.setEnabled(Manager.ALLOW_ROOM_ACCESS);

        JTabbedPane tabs = new JTabbedPane();
        // With asks-allows-children on, a group node shows as a folder even when empty, while
        // contact nodes, built with allowsChildren false, show as leaves.
        if (Manager.ALLOW_PRESENCE_ACCESS) {
            _model.setAsksAllowsChildren(true);
            _tree.setRootVisible(false);
            _tree.setShowsRootHandles(true);
            _tree.setCellRenderer(new ContactRenderer());
            tabs.addTab(bundle.getString("Communicator_tab_contacts"), new JScrollPane(_tree));
        }
        if (Manager.ALLOW_ROOM_ACCESS) {
            _roomListPanel = new RoomListPanel();
            tabs.addTab(bundle.getString("Communicator_tab_rooms"), _roomListPanel);
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(_statusLabel, BorderLayout.SOUTH);
        _tree.setName("contacts");
        // Reads the selection rather than the click point; the first click of a double click
        // selects the row, so the second finds it. Only contact rows start a chat; group rows do
        // nothing.
        _tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TreePath p = _tree.getSelectionPath();
                Object o = (p == null) ? null : ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
                if (e.getClickCount() == 2 && o instanceof Contact && Manager.ALLOW_CHAT) {
                    startChat(((Contact) o).uid);
                }
            }
        });
        _statusLabel.setName("status");
        // Clicking the status label is a shortcut to the status dialog, held to the same
        // permission as the menu item.
        _statusLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (_miStatus.isEnabled()) {
                    changeStatus();
                }
            }
        });
        // Prepends the user's display name to whatever title the frame already has.
        setTitle(CurrentUserManager.getCurrentUserDisplayName() + " - " + getTitle());

        // The listener is registered before the first draw, so presence arriving meanwhile still
        // triggers a redraw; close removes it again.
        UserStatusManager.addPresenceListener(this);
        setBounds(savedBounds());
        changeFont();
        updateBuddylist(true);
        showLocalStatus();
    }

    /**
     * Text comes from key and an optional mnemonic from key plus "_M": its first character is
     * used, and a null or empty value leaves none. The frame itself listens, so every choice
     * reaches actionPerformed.
     */
    private JMenuItem item(JMenu menu, String key) {
        JMenuItem mi = new JMenuItem(bundle.getString(key));
        String mnemonic = bundle.getString(key + "_M");
        if (mnemonic != null && mnemonic.length() > 0) {
            mi.setMnemonic(mnemonic.charAt(0));
        }
        mi.addActionListener(this);
        menu.add(mi);
        return mi;
    }

    /**
     * The stored value splits on commas into x, y, width and height, so "40,60,300,500" gives a
     * window at 40,60 of 300 by 500. A missing property, a non-number or fewer than four parts
     * throws a RuntimeException, and the catch falls back to 100,100 with 260 by 460.
     */
    private Rectangle savedBounds() {
        try {
            String[] b = CurrentUserManager.getCurrentUserProperties().getProperty(BOUNDS).split(",");
            return new Rectangle(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]), Integer.parseInt(b[3]));
        } catch (RuntimeException none) {
            return new Rectangle(100, 100, 260, 460);
        }
    }

    public static RoomListPanel getRoomListPanel() {
        return _roomListPanel;
    }

    /**
     * Dispatches by comparing the event source with the stored menu items; a source matching none
     * is ignored.
     */
    public void actionPerformed(ActionEvent event) {
        Object src = event.getSource();
        if (src == _miStatus) {
            changeStatus();
        } else if (src == _miAddContact) {
            addContact();
        } else if (src == _miCall) {
            call();
        } else if (src == _miNewRoom) {
            newRoom();
        } else if (src == _miFindRooms) {
            findRooms();
        } else if (src == _miSettings) {
            iIM.showSettings(CurrentUserManager.getCurrentPrincipal(), null);
        } else if (src == _miAbout) {
            AboutDialog about = new AboutDialog(this);
            about.setLocationRelativeTo(this);
            about.setVisible(true);
        } else if (src == _miExit) {
            exit();
        }
    }

    /**
     * Closing the window takes the same path as the Exit item, so it may be refused.
     */
    public void windowClosing(WindowEvent event) {
        exit();
    }

    /**
     * When iIM.canExit refuses, the window stays open. Otherwise the window is closed without
     * saving its bounds and then iIM.exit runs.
     */
    private void exit() {
        if (iIM.canExit(this)) {
            close(false);
            iIM.exit(this);
        }
    }

    /**
     * The Status dialog; its choice is published.
     */
    void changeStatus() {
        String status = UserStatusManager.getLocalStatus();
        Status s = new Status(this, status, UserStatusManager.getLocalNote(), null);
        s.setModal(true);
        s.setLocationRelativeTo(this);
        s.setVisible(true);
        // The dialog is modal, so setVisible returns only after it closes, and s.OK and s.STATUS
        // then hold the user's choice.
        if (s.OK) {
            publish(s.STATUS, s.getMessage());
        }
    }

    /**
     * A failed publish is shown as a message, and the label is refreshed either way, so it shows
     * whatever UserStatusManager holds afterwards.
     */
    private void publish(String status, String note) {
        try {
            UserStatusManager.publish(status, note);
        } catch (CollaborationException e) {
            ApplicationManager.showMessageBox(e.getMessage());
        }
        showLocalStatus();
    }

    /**
     * The AddContactByUID dialog; the uid it gives is added to the group chosen.
     */
    void addContact() {
        // The dialog opens on the group getCurrentBuddyListGroup finds, so a selected group or
        // contact preselects its group. A null uid means the dialog was cancelled; otherwise it is
        // trimmed and added as a one-element batch.
        AddContactByUID d = new AddContactByUID(this, true, getCurrentBuddyListGroup());
        d.setLocationRelativeTo(this);
        d.setVisible(true);
        if (d.getUID() != null) {
            addElementsToBuddyListGroup(new String[] { d.getUID().trim() }, d.getGroup());
        }
    }

    /**
     * A voice call to the contact selected in the contact list.
     */
    void call() {
        // With nothing selected, or a group row selected, the user object is not a Contact and no
        // call is made.
        TreePath p = _tree.getSelectionPath();
        Object o = (p == null) ? null : ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
        if (o instanceof Contact) {
            MediaManager.makeCall(((Contact) o).uid);
        }
    }

    /**
     * A chat with the contact: the first message invites it (Chat.startNewChat).
     */
    void startChat(String uid) {
        try {
            iIM._client.getChat().startNewChat(new CollaborationPrincipal[] { UserCache.getPrincipal(uid) });
        } catch (CollaborationException e) {
            ApplicationManager.showMessageBox(e.getMessage());
        }
    }

    /**
     * Asks for the ID and the name of a new room, which everyone may enter and speak in; an ID
     * taken already is refused.
     */
    void newRoom() {
        JTextField id = new JTextField();
        JTextField name = new JTextField();
        JPanel p = new JPanel(new GridLayout(0, 1));
        p.add(new JLabel(bundle.getString("Communicator_newroom_id")));
        p.add(id);
        p.add(new JLabel(bundle.getString("Communicator_newroom_name")));
        p.add(name);
        // Cancel, closing the dialog, or an ID that is blank after trimming ends here without
        // creating anything.
        if (JOptionPane.showConfirmDialog(this, p, bundle.getString("Communicator_mi_newroom"),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION || id.getText().trim().length() == 0) {
            return;
        }
        // A blank name falls back to the ID: ID " lab " with an empty name gives a room "lab"
        // named "lab".
        String n = (name.getText().trim().length() == 0) ? id.getText().trim() : name.getText().trim();
        // The existence check uses the trimmed ID, the same text that is then passed to addRoom.
        if (RoomManager.roomExists(id.getText().trim())) {
            ApplicationManager.showMessageBox(bundle.getString("BuddyList_Room_already_exists"));
            return;
        }
        iIM._client.getBuddyList().addRoom(id.getText().trim(), n, Conference.WRITE, true);
    }

    /**
     * Searches the rooms whose name holds the text asked for; those chosen among them are
     * added to the user's rooms.
     */
    void findRooms() {
        // The prompt starts with "*"; a null result means the user cancelled, and then no search
        // runs.
        String filter = JOptionPane.showInputDialog(this, bundle.getString("Communicator_findrooms_filter"), "*");
        if (filter == null) {
            return;
        }
        // Matches rooms whose name contains the trimmed filter; the dialog text shows the filter
        // as typed, untrimmed, in place of "__MACRO__".
        Conference[] found = RoomManager.searchRooms(filter.trim(), PersonalStoreService.SEARCHTYPE_CONTAINS);
        RoomSearchResults d = new RoomSearchResults(this, Manager.getVectorFromArray(found), false,
                StringUtility.substitute(bundle.getString("Communicator_findrooms_found"), "__MACRO__", filter),
                bundle.getString("Communicator_findrooms_choose"));
        d.setModal(true);
        d.setLocationRelativeTo(this);
        d.setVisible(true);
        // A null or empty choice subscribes nothing. Each subscription is tried on its own, so one
        // failure shows a message and the rest still go on; the room list is redrawn once at the
        // end.
        Conference[] chosen = d.getSelectedRooms();
        for (int i = 0; chosen != null && i < chosen.length; i++) {
            try {
                RoomManager.subscribe(chosen[i]);
            } catch (CollaborationException e) {
                ApplicationManager.showMessageBox(e.getMessage());
            }
        }
        refresh();
    }

    /**
     * Adds each uid on its own; a failure shows that uid in the failure text plus the exception
     * message, and the loop goes on. The tree is rebuilt once after the loop, even for an empty
     * array.
     */
    public void addElementsToBuddyListGroup(String[] uids, String group) {
        for (int i = 0; i < uids.length; i++) {
            try {
                BuddyListManager.addContact(uids[i], group);
            } catch (CollaborationException e) {
                ApplicationManager.showMessageBox(StringUtility.substitute(
                        bundle.getString("Communicator_addcontact_failed"), "__MACRO__", uids[i]) + " " + e.getMessage());
            }
        }
        updateBuddylist(true);
    }

    public void addElementsToBuddyListGroup(CollaborationPrincipal[] users, String group) {
        // Maps each principal to its uid and reuses the string overload, so failures and the
        // redraw are handled the same way.
        String[] uids = new String[users.length];
        for (int i = 0; i < users.length; i++) {
            uids[i] = users[i].getUID();
        }
        addElementsToBuddyListGroup(uids, group);
    }

    /**
     * The group selected in the contact list (or the group of the selected contact), else the
     * default group.
     */
    public String getCurrentBuddyListGroup() {
        TreePath p = _tree.getSelectionPath();
        // Component 0 is the hidden root and component 1 is a group node, so a group path (count
        // 2) and a contact path (count 3) both give the group: root, "Friends", contact yields
        // "Friends".
        if (p != null && p.getPathCount() > 1) {
            return (String) ((DefaultMutableTreeNode) p.getPathComponent(1)).getUserObject();
        }
        return BuddyListManager.getDefaultGroup();
    }

    /**
     * Draws the contact list again from the buddy list and the presence heard.
     * @param expand open every group
     */
    public void updateBuddylist(boolean expand) {
        // Rebuilds the whole tree each time: groups in the order BuddyListManager gives them, each
        // with its members as Contact leaves.
        _root.removeAllChildren();
        String[] groups = BuddyListManager.getBuddyListGroups();
        for (int g = 0; g < groups.length; g++) {
            DefaultMutableTreeNode group = new DefaultMutableTreeNode(groups[g]);
            String[] uids = BuddyListManager.getBuddyListGroupMembers(groups[g]);
            for (int i = 0; i < uids.length; i++) {
                group.add(new DefaultMutableTreeNode(new Contact(uids[i]), false));
            }
            _root.add(group);
        }
        _model.reload();
        // getRowCount grows as groups expand; expanding row r inserts its contacts right after it,
        // and since they are leaves the forward loop passes over them to the next group.
        if (expand) {
            for (int r = 0; r < _tree.getRowCount(); r++) {
                _tree.expandRow(r);
            }
        }
    }

    private void showLocalStatus() {
        String status = UserStatusManager.getLocalStatus();
        String note = UserStatusManager.getLocalNote();
        _statusLabel.setText(statusText(status, note));
        _statusLabel.setIcon(statusIcon(status));
    }

    /**
     * Looks up "status_" plus the status; a non-empty note is appended after a colon, so status s
     * with note "at lunch" gives the text of "status_s" followed by ": at lunch".
     */
    static String statusText(String status, String note) {
        String s = bundle.getString("status_" + status);
        return (note == null || note.length() == 0) ? s : s + ": " + note;
    }

    /**
     * Any status other than open, away or busy, including closed or null, gets the offline icon.
     */
    private Icon statusIcon(String status) {
        if (PresenceService.OPEN.equals(status)) {
            return SwingImageManager.getIcon(ImageDirectory.ID_iconBuddyListOnline, ImageDirectory.ID_iconBuddyListOnline_Default, this);
        } else if (PresenceService.AWAY.equals(status)) {
            return SwingImageManager.getIcon(ImageDirectory.ID_iconBuddyListAway, ImageDirectory.ID_iconBuddyListAway_Default, this);
        } else if (PresenceService.BUSY.equals(status)) {
            return SwingImageManager.getIcon(ImageDirectory.ID_iconBuddyListBusy, ImageDirectory.ID_iconBuddyListBusy_Default, this);
        }
        return SwingImageManager.getIcon(ImageDirectory.ID_iconBuddyListOffline, ImageDirectory.ID_iconBuddyListOffline_Default, this);
    }

    /**
     * The arguments are not used: any presence change rebuilds the whole list. invokeLater moves
     * the work onto the Swing event thread whichever thread delivers the callback.
     */
    public void onPresence(String uid, String status, String note) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateBuddylist(true);
            }
        });
    }

    /**
     * Asks the user whether uid may watch the user's presence.
     */
    public void onSubscribeRequest(final String uid) {
        // The question runs on the event thread; Yes authorizes, while No or closing the dialog
        // denies. An authorize failure is only logged.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int answer = JOptionPane.showConfirmDialog(Communicator.this,
                        StringUtility.substitute(bundle.getString("Communicator_subscribe_request"), "__MACRO__", uid),
                        getTitle(), JOptionPane.YES_NO_OPTION);
                try {
                    UserStatusManager.authorize(uid, answer == JOptionPane.YES_OPTION);
                } catch (CollaborationException e) {
                    Manager.Out(e);
                }
            }
        });
    }

    /**
     * Reads the buddy list from the server again.
     */
    public void reLoad() {
        // A load failure is logged and the tree is still redrawn from whatever the manager holds.
        try {
            BuddyListManager.load();
        } catch (CollaborationException e) {
            Manager.Out(e);
        }
        updateBuddylist(true);
    }

    /**
     * Publishes again the status the user had (after a new session replaced a lost one).
     */
    public void resetLocalStatus() {
        String status = UserStatusManager.getLocalStatus();
        // A closed status becomes open, so the user is not republished as offline; any other
        // status and the note are published as they were.
        publish(PresenceService.CLOSED.equals(status) ? PresenceService.OPEN : status, UserStatusManager.getLocalNote());
    }

    /**
     * Shows the reconnecting text with the offline icon; updateReconnectStatusLabel changes only
     * the text, so this icon stays.
     */
    public void changeStatusReconnecting() {
        _statusLabel.setText(bundle.getString("status_reconnecting"));
        _statusLabel.setIcon(statusIcon(PresenceService.CLOSED));
    }

    public void updateReconnectStatusLabel(String count) {
        // The count replaces "__MACRO__" in the text, for example "3" on a third attempt.
        _statusLabel.setText(StringUtility.substitute(bundle.getString("status_reconnecting_n"), "__MACRO__", count));
    }

    /**
     * Uses the user's chat font size in the contact list.
     */
    public void changeFont() {
        Font f = _tree.getFont();
        // deriveFont with a float argument changes only the size, keeping family and style.
        _tree.setFont(f.deriveFont((float) iIMPropsUtil.getChatFontSize(CurrentUserManager.getCurrentUserProperties())));
    }

    /**
     * Keeps the window's place and size in the user's preferences.
     */
    public void saveBuddyListSettings() {
        String uid = CurrentUserManager.getCurrentUserID();
        // Without a current user id there is nowhere to save, so nothing is written.
        if (uid == null) {
            return;
        }
        // The bounds go into a new Properties filled from the current user's, and the whole set is
        // saved; savedBounds reads this format back.
        Properties p = new Properties();
        p.putAll(CurrentUserManager.getCurrentUserProperties());
        Rectangle r = getBounds();
        p.setProperty(BOUNDS, r.x + "," + r.y + "," + r.width + "," + r.height);
        try {
            UserPropsManager.saveUserProperties(uid, p);
        } catch (IOException e) {
            Manager.Out(e);
        }
    }

    /**
     * Draws the room list again.
     */
    public void refresh() {
        if (_roomListPanel != null) {
            _roomListPanel.refresh();
        }
    }

    public void close() {
        close(true);
    }

    /**
     * Closes the window.
     * @param saveSettings keep the window's place first
     */
    public void close(boolean saveSettings) {
        // Repeat calls return at once; _closed is set before the listener removal and dispose, so
        // those happen only once.
        if (_closed) {
            return;
        }
        if (saveSettings) {
            saveBuddyListSettings();
        }
        _closed = true;
        UserStatusManager.removePresenceListener(this);
        dispose();
    }

    /** A contact of the list, shown with its status. */
    static class Contact {
        final String uid;

        Contact(String uid) {
            this.uid = uid;
        }

        public String toString() {
            // Uses the display name, or the uid when there is none: uid "u1" with no name shows
            // "u1 (" then its status text and ")".
            String name = BuddyListManager.getDisplayName(uid);
            return ((name != null) ? name : uid) + " (" + statusText(UserStatusManager.getStatus(uid), UserStatusManager.getNote(uid)) + ")";
        }
    }

    /**
     * The super call sets the row text and default icon; contact rows then get their status icon,
     * group rows keep the folder icon, and a null icon leaves the default.
     */
    private class ContactRenderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Object o = ((DefaultMutableTreeNode) value).getUserObject();
            if (o instanceof Contact) {
                Icon icon = statusIcon(UserStatusManager.getStatus(((Contact) o).uid));
                if (icon != null) {
                    setIcon(icon);
                }
            }
            return this;
        }
    }
}
