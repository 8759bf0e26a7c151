package com.meltatra.im.client;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.MediaManager;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.Client;
import com.meltatra.im.client.swing.login.DefaultLoginDialog;
import com.meltatra.im.client.swing.login.ProxyType;
import com.meltatra.im.client.swing.login.SelfUserRegistration;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceServiceListener;
import com.sun.im.service.InviteMessage;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Starts the client: reads the launch parameters (name=value arguments: net.nms, the server
 * as host[:port], a URL with the query service=host:port or the http(s) URL of an HTTP-binding
 * gateway; net.resource; net.priority; net.proxy.host, net.proxy.port, net.proxy.type;
 * enable_media; mbean.chat, mbean.conference; debug=true), shows the login dialog, takes over
 * the session it opens and shows the contact list. A lost connection is tried again every
 * RECONNECT_DELAY milliseconds.
 */
public class iIM {

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    /**
     * The policies read from the user's profile; each is kept in the profile attribute named
     * like the policy without its ".bool" or ".token".
     */
    private static final String[] POLICIES = { "allow_alert_only.bool", "allow_file_transfer.bool",
        "enable_moderator.bool", "allow_presence_publish.bool", "allow_presence_access.bool",
        "allow_settings_changes.bool", "allow_chat.bool", "allow_invite_others.bool",
        "allow_room_access.bool", "allow_room_management.bool", "allow_moderate.bool",
        "allow_receive_polls.bool", "allow_send_alerts.bool", "allow_receive_alerts.bool",
        "allow_news_access.bool", "allow_news_management.bool", "allow_polls.bool",
        "allow_contact_management.bool", "allow_presence_changes.bool", "enable_archive.bool",
        "enable_email_archive.bool", "flavor.token" };

    /** the boolean preferences of the settings dialog */
    private static final String[] SETTINGS = { iIMPropsUtil.CHAT_TAB, iIMPropsUtil.CHAT_ENTER_SEND,
        iIMPropsUtil.PARTICIPANT_LIST, iIMPropsUtil.TOOLBAR_VISIBLE, iIMPropsUtil.TIMESTAMP_VISIBLE,
        iIMPropsUtil.CALENDAR_REMINDER, iIMPropsUtil.SHOW_TRAY_ICON };

    static long RECONNECT_DELAY = 10000;

    public static Client _client;

    private static String _user;
    private static String _password;
    private static volatile boolean _exiting = false;

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                Manager.NetLertProperties.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        if (Manager.NetLertProperties.getProperty("net.resource") == null) {
            Manager.NetLertProperties.setProperty("net.resource", "iIM");
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showLogin();
            }
        });
    }

    /**
     * Shows the login dialog; its session starts the client, a cancel ends it.
     */
    static void showLogin() {
        DefaultLoginDialog d = new DefaultLoginDialog(null);
        d.setVisible(true);
        CollaborationSession s = d.getSession();
        if (s == null) {
            exit(null);
            return;
        }
        try {
            start(s);
        } catch (CollaborationException e) {
            Manager.Out(e);
            Manager.logout();
            ApplicationManager.showMessageBox(e.getMessage());
            showLogin();
        }
    }

    /**
     * A session factory whose sessions go through the proxy of the launch parameters, where
     * one is set: an http or https proxy as an HTTP proxy (CONNECT), a socks proxy as SOCKS.
     */
    private static CollaborationSessionFactory factory() throws CollaborationException {
        Properties p = Manager.NetLertProperties;
        String host = p.getProperty("net.proxy.host");
        Manager.useProxySettings = (host != null && host.trim().length() > 0);
        CollaborationSessionFactory f = new CollaborationSessionFactory();
        if (Manager.useProxySettings) {
            ProxyType type = ProxyType.getProxyType(p.getProperty("net.proxy.type"));
            int port = -1;
            try {
                port = Integer.parseInt(p.getProperty("net.proxy.port", "").trim());
            } catch (NumberFormatException e) {
                // refused below
            }
            if (type == null || port <= 0 || port > 65535) {
                throw new CollaborationException(bundle.getString("proxy_invalid"));
            }
            f.getCollaborationSessionProvider().setProxy(new Proxy((type == ProxyType.TYPE_SOCKS_PROXY) ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(host.trim(), port)));
        }
        return f;
    }

    /**
     * Opens a session for user (uid, or uid@domain) at the server net.nms, with the resource
     * net.resource.
     */
    public static CollaborationSession login(String user, String password) throws CollaborationException {
        CollaborationSession s = factory().getSession(
                Manager.NetLertProperties.getProperty("net.nms"),
                user + "/" + Manager.NetLertProperties.getProperty("net.resource"), password,
                new CollaborationSessionListener() {
                    public void onError(CollaborationException e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                connectionLost();
                            }
                        });
                    }
                });
        _user = user;
        _password = password;
        return s;
    }

    /**
     * Registers a new user at the server net.nms; SelfUserRegistration asks for the fields and
     * shows the outcome.
     */
    public static void register(Frame parent) throws CollaborationException {
        String server = Manager.NetLertProperties.getProperty("net.nms");
        factory().getCollaborationSessionProvider().register(server,
                new SelfUserRegistration(parent, server));
    }

    /**
     * Takes over a logged-in session: the policy, the preferences and the contacts of the
     * user; the invitations and messages that reach the session go to the client. The first
     * session creates the client's windows, whose start (BuddyList.init) publishes the user
     * online, and starts the plug-in beans (MBeanManager.init); a session that replaces a lost
     * one brings back the status the user had.
     */
    public static void start(CollaborationSession s) throws CollaborationException {
        CurrentUserManager.initPolicyAttributes(policyPairs());
        Manager.initSession(s);
        CurrentUserManager.setCurrentUserProperties(UserPropsManager.loadUserProperties(CurrentUserManager.getCurrentUserID()));
        BuddyListManager.load();
        boolean first = (_client == null);
        if (first) {
            CurrentUserManager.init();
            MediaManager.enable_media = Boolean.valueOf(Manager.NetLertProperties.getProperty(MediaManager.PARAM_ENABLE_MEDIA)).booleanValue();
            MediaManager.init();
            _client = new Client();
            MBeanManager.init();
        }
        s.getNotificationService().addNotificationServiceListener(_client);
        s.getConferenceService().addConferenceServiceListener(new ConferenceServiceListener() {
            public void onInvite(final Conference conference, final InviteMessage message) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Chat.handleInviteMsg(conference, message);
                    }
                });
            }
        });
        Client.setConnected(true);
        if (first) {
            _client.getBuddyList().showBuddyList(false);
            _client.getBuddyList().init();
        } else {
            _client.getBuddyList().revertPreviousStatus();
            _client.getBuddyList().update(true);
        }
        _client.getBuddyList().refreshRooms();
        // the worker runs its jobs in order: the room list is drawn once the rooms are read
        Manager.worker.addRunnable(new Runnable() {
            public void run() {
                _client.getBuddyList().updateChatRoomModels();
            }
        });
    }

    private static String[][] policyPairs() {
        String[][] pairs = new String[POLICIES.length][2];
        for (int i = 0; i < POLICIES.length; i++) {
            pairs[i][0] = POLICIES[i];
            pairs[i][1] = POLICIES[i].substring(0, POLICIES[i].lastIndexOf('.'));
        }
        return pairs;
    }

    /**
     * The connection was lost: the contact list shows it, and a thread logs in again until it
     * succeeds or the client exits.
     */
    static void connectionLost() {
        if (_exiting || !Client.isConnected()) {
            return;
        }
        Client.setConnected(false);
        Manager.logout();
        _client.getBuddyList().connectionLost();
        Thread t = new Thread(new Runnable() {
            public void run() {
                final Runnable retry = this;
                for (int n = 1; !_exiting; n++) {
                    try {
                        Thread.sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        return;
                    }
                    final String count = String.valueOf(n);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            _client.getBuddyList().updateReconnectStatusLabel(count);
                        }
                    });
                    try {
                        final CollaborationSession s = login(_user, _password);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                try {
                                    start(s);
                                } catch (CollaborationException e) {
                                    Manager.Out(e);
                                    Client.setConnected(false);
                                    Manager.logout();
                                    Thread r = new Thread(retry, "reconnect");
                                    r.setDaemon(true);
                                    r.start();
                                }
                            }
                        });
                        return;
                    } catch (CollaborationException e) {
                        Manager.Out("Reconnect " + count + " failed: " + e.getMessage());
                    }
                }
            }
        }, "reconnect");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The settings dialog: the user's preferences, saved for the user when the policy allows
     * settings changes.
     * @param page the part of the settings to show first (there is one)
     */
    public static void showSettings(CollaborationPrincipal user, String page) {
        if (!Manager.ALLOW_SETTINGS_CHANGES) {
            ApplicationManager.showMessageBox(bundle.getString("settings_not_allowed"));
            return;
        }
        Properties p = CurrentUserManager.getCurrentUserProperties();
        JPanel panel = new JPanel(new GridLayout(0, 1));
        JCheckBox[] boxes = new JCheckBox[SETTINGS.length];
        for (int i = 0; i < SETTINGS.length; i++) {
            boxes[i] = new JCheckBox(bundle.getString("settings_" + SETTINGS[i]));
            boxes[i].setSelected(setting(p, SETTINGS[i]));
            panel.add(boxes[i]);
        }
        if (JOptionPane.showConfirmDialog(_client.getBuddyList().getCommunicator(), panel,
                bundle.getString("settings_title"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        Properties changed = new Properties();
        changed.putAll(p);
        for (int i = 0; i < SETTINGS.length; i++) {
            changed.setProperty(SETTINGS[i], String.valueOf(boxes[i].isSelected()));
        }
        try {
            UserPropsManager.saveUserProperties(user.getUID(), changed);
        } catch (IOException e) {
            ApplicationManager.showMessageBox(e.getMessage());
        }
        _client.getBuddyList().setTrayIconVisible(iIMPropsUtil.getShowTrayIcon(changed));
    }

    /** A boolean preference as iIMPropsUtil reads it. */
    private static boolean setting(Properties p, String name) {
        if (name.equals(iIMPropsUtil.CHAT_TAB)) return iIMPropsUtil.getChatTab(p);
        if (name.equals(iIMPropsUtil.CHAT_ENTER_SEND)) return iIMPropsUtil.getChatEnterSend(p);
        if (name.equals(iIMPropsUtil.PARTICIPANT_LIST)) return iIMPropsUtil.getParticipantList(p);
        if (name.equals(iIMPropsUtil.TOOLBAR_VISIBLE)) return iIMPropsUtil.getToolBarVisible(p);
        if (name.equals(iIMPropsUtil.TIMESTAMP_VISIBLE)) return iIMPropsUtil.getTimeStampVisible(p);
        if (name.equals(iIMPropsUtil.CALENDAR_REMINDER)) return iIMPropsUtil.getCalendarReminder(p);
        return iIMPropsUtil.getShowTrayIcon(p);
    }

    /**
     * Asks the user whether to exit.
     */
    public static boolean canExit(Frame f) {
        return JOptionPane.showConfirmDialog(f, bundle.getString("exit_confirm"), bundle.getString("exit_title"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Closes the windows, logs out and ends the program (unless it runs as an applet).
     */
    public static void exit(Frame f) {
        _exiting = true;
        if (_client != null) {
            _client.getBuddyList().close();
            _client.getChat().close();
        }
        Client.setConnected(false);
        Manager.logout();
        for (Iterator i = ApplicationManager.getActiveObjects().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Window) {
                ((Window) o).dispose();
            }
        }
        if (!Manager._is_applet) {
            System.exit(0);
        }
    }
}
