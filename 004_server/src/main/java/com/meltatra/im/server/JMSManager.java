package com.meltatra.im.server;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.NotificationService;
import com.sun.im.service.util.HostPort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;

/**
 * The server's calendar agent. When jms.providers names JMS providers, it logs in to this server
 * through the collaboration library as the component agent-calendar.&lt;host of the client
 * port&gt;, with the secret the server holds for it (XMPPComponent registers it by default when
 * iim_agent.enable is off; with agents on it must be one of iim_server.components), and has a
 * JMSCalendarMessageListener take the calendar alarms of each provider.
 */
public class JMSManager {

    private static final String COMPONENT_PROVIDER = "com.sun.im.service.xmpp.XMPPComponentSessionProvider";

    private static JMSManager _instance;

    private final HostPort _serverHostPort = XMPPComponent.getServerHostPort();
    private final List _listeners = new ArrayList();
    private CollaborationSession _session;

    public static JMSManager getInstance() {
        return _instance;
    }

    /**
     * Called when the server has opened its ports.
     */
    static void start() {
        ServerConfig sc = ServerConfig.getServerConfig();
        String providers = sc.getSetting("jms.providers");
        if (providers == null) return;
        JMSManager m = new JMSManager();
        String host = m._serverHostPort.getHostName();
        String jid = XMPPComponent.DEFAULT_CALAGENT + host;
        XMPPComponentSession agent = XMPPComponent.get(new JID(jid));
        if (agent == null) {
            Log.error("[JMSManager] " + jid + " is not a component of this server: no calendar alarms");
            return;
        }
        _instance = m;
        try {
            m._session = new CollaborationSessionFactory(COMPONENT_PROVIDER).getSession(
                    host + ":" + m._serverHostPort.getPort(), jid, agent.getPassword(),
                    e -> Log.error("[JMSManager] " + jid + " lost its connection: " + e.getMessage()));
        } catch (CollaborationException e) {
            Log.error("[JMSManager] " + jid + " cannot log in: " + e.getMessage());
        }
        for (StringTokenizer st = new StringTokenizer(providers, ","); st.hasMoreTokens();) {
            String name = st.nextToken().trim();
            try {
                m._listeners.add(new JMSCalendarMessageListener(name, sc));
            } catch (Exception e) {
                Log.printStackTrace(e);
                Log.error("[JMSManager] JMS provider " + name + " not started: " + e);
            }
        }
    }

    /**
     * Called when the server stops.
     */
    static void stop() {
        JMSManager m = _instance;
        if (m == null) return;
        for (Iterator i = m._listeners.iterator(); i.hasNext();) {
            ((JMSCalendarMessageListener) i.next()).close();
        }
        if (m._session != null) m._session.logout();
        _instance = null;
    }

    public String getServerDomainName() {
        return NMS.getName();
    }

    public HostPort getServerHostPort() {
        return _serverHostPort;
    }

    /**
     * The calendar agent's notifications; null when it is not logged in.
     */
    public NotificationService getNotificationService() {
        try {
            return (_session == null) ? null : _session.getNotificationService();
        } catch (CollaborationException e) {
            Log.printStackTrace(e);
            return null;
        }
    }
}
