package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.util.Worker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The client's shared state: the session and its services, the launch parameters, the user's
 * preferences and the policy flags that the server's policy for the user sets
 * (CurrentUserManager.readPolicy); the managers extend it.
 */
public class Manager {

    protected static CollaborationSession _session;
    protected static PersonalStoreService _personalStoreSession;
    protected static ConferenceService _conferenceSession;
    protected static PresenceService _presenceSession;

    /** the user's preferences (iIMPropsUtil) */
    public static Properties userSettings = new Properties();

    /**
     * The launch parameters: net.nms (the server, host[:port], ...?service=host:port or an
     * HTTP-binding gateway's URL), net.resource, net.priority,
     * net.proxy.host, net.proxy.port, net.proxy.type, debug.
     */
    public static Properties NetLertProperties = new Properties();

    // policy flags, each granted until the policy says otherwise
    public static boolean ALLOW_ALERT_ONLY = false;
    public static boolean ALLOW_ATTACHMENTS = true;
    public static boolean MODERATED_FEATURE = true;
    public static boolean ALLOW_PRESENCE_PUBLISH = true;
    public static boolean ALLOW_PRESENCE_ACCESS = true;
    public static boolean ALLOW_SETTINGS_CHANGES = true;
    public static boolean ALLOW_CHAT = true;
    public static boolean ALLOW_INVITE_OTHERS = true;
    public static boolean ALLOW_ROOM_ACCESS = true;
    public static boolean ALLOW_ROOM_MANAGEMENT = true;
    public static boolean ALLOW_MODERATE = true;
    public static boolean ALLOW_RECEIVE_POLLS = true;
    public static boolean ALLOW_SEND_ALERTS = true;
    public static boolean ALLOW_RECEIVE_ALERTS = true;
    public static boolean ALLOW_NEWS_ACCESS = true;
    public static boolean ALLOW_NEWS_MANAGEMENT = true;
    public static boolean ALLOW_POLLS = true;
    public static boolean ALLOW_CONTACT_MANAGEMENT = true;
    public static boolean ALLOW_PRESENCE_CHANGES = true;
    public static boolean SERVER_ARCHIVE_ENABLED = false;
    public static boolean SERVER_EMAIL_ARCHIVE_ENABLED = false;

    /** each chat in a window of its own, instead of reusing a one-to-one chat */
    public static boolean USE_CHAT_THREAD = false;
    public static boolean _is_applet = false;
    public static boolean _use_ssl = false;
    public static boolean usingTLS = false;
    public static boolean useProxySettings = false;
    public static int MAX_MODERATED_TABLE_ITEMS = 50;

    /** the policy's product flavor (flavor.token) */
    protected static String _flavor = null;

    /** runs the client's background jobs in order */
    public static Worker worker = new Worker(1, 1);

    private static PrintWriter _log = null;

    /**
     * Takes over a session that has logged in: its services, and the policy the server keeps
     * for the user, read through the pairs given to CurrentUserManager.initPolicyAttributes.
     */
    public static void initSession(CollaborationSession s) throws CollaborationException {
        _session = s;
        usingTLS = s.usingTLS();
        _personalStoreSession = s.getPersonalStoreService();
        _conferenceSession = s.getConferenceService();
        _presenceSession = s.getPresenceService();
        _presenceSession.addPresenceServiceListener(new UserStatusManager());
        s.setPriority(getSessionPriority());
        CurrentUserManager.readPolicy();
    }

    /**
     * Logs the session out; the services are gone after it.
     */
    public static void logout() {
        CollaborationSession s = _session;
        _session = null;
        _personalStoreSession = null;
        _conferenceSession = null;
        _presenceSession = null;
        if (s != null) {
            s.logout();
        }
    }

    public static void initFlavor(String flavor) {
        _flavor = flavor;
    }

    public static boolean debugEnabled() {
        return Boolean.valueOf(NetLertProperties.getProperty("debug")).booleanValue();
    }

    /**
     * Logs the line when debugging is on.
     */
    public static void Out(String s) {
        Out(s, false);
    }

    public static void Out(Object o) {
        if (o instanceof Throwable && debugEnabled()) {
            ((Throwable) o).printStackTrace();
        }
        Out(String.valueOf(o), false);
    }

    /**
     * @param always log the line even when debugging is off
     */
    public static synchronized void Out(String s, boolean always) {
        if (!always && !debugEnabled()) {
            return;
        }
        System.out.println(s);
        if (debugEnabled()) {
            try {
                if (_log == null) {
                    _log = new PrintWriter(new FileWriter(getLogFiles()[0], true), true);
                }
                _log.println(new Date() + " " + s);
            } catch (IOException e) {
                System.err.println("Cannot write the log: " + e);
            }
        }
    }

    public static void debug(String s) {
        Out(s, false);
    }

    /**
     * The files the client logs to: client.log in the user cache while debugging is on.
     */
    public static String[] getLogFiles() {
        if (!debugEnabled()) {
            return new String[0];
        }
        return new String[] { new File(StorageManager.USER_CACHE, "client.log").getPath() };
    }

    /**
     * The priority of the session (launch parameter net.priority, 0 by default).
     */
    public static int getSessionPriority() {
        try {
            return Integer.parseInt(NetLertProperties.getProperty("net.priority", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Vector getVectorFromEnumeration(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        return v;
    }

    public static Vector getVectorFromArray(Object[] a) {
        Vector v = new Vector();
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                v.addElement(a[i]);
            }
        }
        return v;
    }

    private static Rectangle screen(Component c) {
        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        if (gc == null) {
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        }
        return gc.getBounds();
    }

    /**
     * The size, made no larger than the screen of c.
     */
    public static Dimension getValidSize(Component c, int width, int height) {
        Rectangle s = screen(c);
        return new Dimension(Math.min(width, s.width), Math.min(height, s.height));
    }

    /**
     * The point, moved so that c lies on its screen.
     */
    public static Point getValidPoint(Component c, Point p) {
        Rectangle s = screen(c);
        int x = Math.max(s.x, Math.min(p.x, s.x + s.width - Math.min(c.getWidth(), s.width)));
        int y = Math.max(s.y, Math.min(p.y, s.y + s.height - Math.min(c.getHeight(), s.height)));
        return new Point(x, y);
    }
}
