/*
 * Routes each httpbind request to its session by sid, or creates a session when the body has no
 * sid. The constructor connects the configured component links, registers itself as their packet
 * handler and starts a timer that ends idle sessions. Server packets arrive through
 * handleServerPacket with the sid they were tagged with and go to that session. The sessions map
 * is shared by servlet threads, the timer thread and packet callbacks, so every access locks it,
 * and loops run over copies.
 */
package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.jabberstudio.jso.event.PacketEvent;
import org.w3c.dom.Element;

/**
 * Owns the gateway's sessions. It reads the gateway's config file, a properties file: the
 * server links in httpbind.components (NAME, ...), each with NAME.host (host:port of the XMPP
 * server), NAME.jid and NAME.password (the external component the server lets in) and
 * NAME.domains (the XMPP domains it serves). A request without sid creates a session for the
 * domain in its "to"; the session id comes from the SID generator. Sessions that no request
 * has held for the inactivity time are ended.
 */
public class HTTPBindManager implements PacketHandler, ManagerConstants {

    private Map sessions = new HashMap();
    private SIDGenerator sidGenerator = new SimpleSIDGenerator();
    private Timer timer;

    public HTTPBindManager(String configFile) throws IOException {
        Properties conf = new Properties();
        InputStream in = new FileInputStream(configFile);
        try {
            conf.load(in);
        } finally {
            in.close();
        }
        ComponentSession.setPacketHandler(this);
        // A missing httpbind.components splits into one empty name, which the blank check skips;
        // "a, ,b" gives the links a and b.
        String[] names = conf.getProperty("httpbind.components", "").split(",");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.length() == 0) continue;
            ComponentSession session = ComponentSessionManager.addComponentSession(
                conf.getProperty(name + ".host"), conf.getProperty(name + ".jid"),
                conf.getProperty(name + ".password"));
            // Domains are split on commas and the spaces around them: "x.com , y.com" gives
            // [x.com, y.com]; an absent property gives a list holding one empty string.
            ComponentSessionManager.associateComponentSession(session,
                Arrays.asList(conf.getProperty(name + ".domains", "").trim().split("\\s*,\\s*")));
        }
        // A daemon timer does not keep the JVM running; the sweep first runs after one second and
        // then every second.
        timer = new Timer("httpbind inactivity", true);
        timer.schedule(new TimerTask() {
            public void run() {
                endInactiveSessions();
            }
        }, 1000, 1000);
    }

    public void handleRequest(Element body, PollingRequest request) {
        String sid = body.getAttribute("sid");
        // DOM getAttribute returns an empty string for an absent attribute, so a body without sid
        // asks for a new session.
        if (sid.length() == 0) {
            createSession(body, request);
            return;
        }
        HTTPBindSession session;
        synchronized (sessions) {
            session = (HTTPBindSession) sessions.get(sid);
        }
        // An unknown or already ended sid gets item-not-found; no session is attached, so nothing
        // is terminated.
        if (session == null) {
            request.setSid(sid);
            request.setCondition(ErrorHandler.SID_NOT_FOUND);
            request.sendError();
            return;
        }
        // Called outside the lock because the session may block here, for up to its wait time,
        // until earlier rids arrive.
        session.handleRequest(body, request);
    }

    /**
     * Answers at once with the session's attributes (and, for a client of XMPP over BOSH,
     * xmpp:version 1.0, the SASL features it logs in with).
     */
    private void createSession(Element body, PollingRequest request) {
        String domain = body.getAttribute(TO_TAG_NAME).toLowerCase();
        if (domain.length() == 0) {
            request.setCondition(ErrorHandler.IMPROPER_ADDRESSING);
            request.sendError();
            return;
        }
        ComponentSession component = ComponentSessionManager.getInstance(domain,
            body.getAttribute(ROUTE_TAG_NAME));
        // No link for the domain gives host-unknown; a known but disconnected link gives
        // remote-connection-failed.
        if (component == null || !component.isConnected()) {
            request.setCondition((component == null) ? ErrorHandler.HOST_UNKNOWN
                : ErrorHandler.REMOTE_CONNECTION_FAILED);
            request.sendError();
            return;
        }
        // Client values are capped: asking more than the default wait gets the default, and a
        // missing or non-numeric wait or hold falls back to the default wait or 1.
        int wait = Math.min(intAttribute(body, WAIT_TAG_NAME, DEFAULT_WAIT_VALUE), DEFAULT_WAIT_VALUE);
        int hold = Math.min(intAttribute(body, HOLD_TAG_NAME, 1), DEFAULT_MAX_HOLD);
        boolean sasl = "1.0".equals(body.getAttributeNS(HTTPBindSession.XBOSH, "version"));
        String sid;
        HTTPBindSession session;
        synchronized (sessions) {
            // Drawn again until unused so a repeated id cannot replace a live session; the lock
            // keeps two creators from picking the same sid.
            do {
                sid = sidGenerator.generateSID();
            } while (sessions.containsKey(sid));
            session = new HTTPBindSession(this, sid, component,
                sasl ? new SaslAuthHandler() : new SimpleAuthHandler(),
                Long.parseLong(body.getAttribute(RID_TAG_NAME)), wait, hold);
            sessions.put(sid, session);
        }
        request.setSession(session);
        // requests is hold + 1, so hold 1 lets the client keep 2 requests open.
        request.setHeader("<body sid='" + sid + "' wait='" + wait + "' inactivity='"
            + DEFAULT_INACTIVITY_VALUE + "' polling='" + DEFAULT_POLLING_VALUE + "' requests='"
            + (hold + 1) + "' hold='" + hold + "' from='" + domain + "' authid='"
            + component.getStreamId() + "'"
            + (sasl ? " xmpp:version='1.0' xmlns:xmpp='" + HTTPBindSession.XBOSH + "'" : "")
            + " xmlns='http://jabber.org/protocol/httpbind'>");
        if (sasl) request.appendContent(HTTPBindSession.SASL_FEATURES);
        // Releases the servlet thread waiting on this request.
        request.done();
        GatewayLog.info("Session " + sid + " created for " + domain + " on " + component);
    }

    /**
     * An absent attribute is an empty string, which throws NumberFormatException and so yields the
     * default.
     */
    private static int intAttribute(Element body, String name, int def) {
        try {
            return Integer.parseInt(body.getAttribute(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void handleServerPacket(PacketEvent event, String sid) {
        HTTPBindSession session;
        synchronized (sessions) {
            session = (HTTPBindSession) sessions.get(sid);
        }
        if (session != null) {
            session.serverPacket(event.getData());
        } else if (GatewayLog.isDebugOn()) {
            GatewayLog.debug("No session " + sid + " for: " + event.getData());
        }
    }

    void removeSession(String sid) {
        synchronized (sessions) {
            sessions.remove(sid);
        }
    }

    /**
     * A copy lets callers terminate sessions, which remove themselves from the map, without
     * holding the lock or breaking iteration.
     */
    private ArrayList listSessions() {
        synchronized (sessions) {
            return new ArrayList(sessions.values());
        }
    }

    private void endInactiveSessions() {
        long now = System.currentTimeMillis();
        for (Iterator i = listSessions().iterator(); i.hasNext();) {
            HTTPBindSession session = (HTTPBindSession) i.next();
            // Only sessions with no held request count as inactive; ending them tells the server
            // the user went offline.
            if (session.isInactive(now)) session.terminate(true);
        }
    }

    /**
     * Ends every session and every server link.
     */
    public void terminate() {
        // Stops further sweeps before the sessions are ended.
        timer.cancel();
        for (Iterator i = listSessions().iterator(); i.hasNext();) {
            ((HTTPBindSession) i.next()).terminate(true);
        }
        ComponentSessionManager.terminate();
    }
}
