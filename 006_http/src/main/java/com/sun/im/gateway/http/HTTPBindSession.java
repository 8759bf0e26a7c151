package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;
import com.sun.im.gateway.http.util.GatewayUtil;

import java.security.AccessControlException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One client's session (sid): its requests (rid) and the packets the server sent it. The
 * client's packets go to the server on the session's component link; until the client has
 * logged in, they and the server's answers pass through the auth handler. A request is held
 * until the server has something for the client or the wait time is over; at most hold
 * requests are held, the oldest is answered when another comes.
 */
public class HTTPBindSession implements ManagerConstants {

    static final String XBOSH = "urn:xmpp:xbosh";
    static final String SASL_FEATURES = "<stream:features xmlns:stream='http://etherx.jabber.org/streams'>"
        + "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
        + "</stream:features>";
    static final String BIND_FEATURES = "<stream:features xmlns:stream='http://etherx.jabber.org/streams'>"
        + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
        + "</stream:features>";

    private static final StreamDataFactory sdf = JSOImplementation.getInstance().getDataFactory();

    private HTTPBindManager manager;
    private String sid;
    private ComponentSession component;
    private AuthHandler authHandler;
    private int wait;
    private int hold;
    private long rid;
    private long lastActivity = System.currentTimeMillis();
    private boolean authenticated = false;
    private boolean terminated = false;
    /** Server packets not yet sent to the client. */
    private LinkedList responses = new LinkedList();
    /** Requests waiting for server packets, oldest first. */
    private LinkedList held = new LinkedList();
    /** The (fudged) ids of the client's login iqs (jabber:iq:auth, bind) not answered yet. */
    private Set authIQIds = new HashSet();

    HTTPBindSession(HTTPBindManager manager, String sid, ComponentSession component,
        AuthHandler authHandler, long rid, int wait, int hold) {
        this.manager = manager;
        this.sid = sid;
        this.component = component;
        this.authHandler = authHandler;
        this.rid = rid;
        this.wait = wait;
        this.hold = hold;
        authHandler.setSession(this);
    }

    public String getSid() {
        return sid;
    }

    int getWait() {
        return wait;
    }

    /**
     * Takes a request after the first: its rid must follow the last one, within the requests
     * the client may have open (hold + 1). Requests are taken in the order of their rids: one
     * that arrives before a request it follows waits for it, the wait time at most.
     */
    synchronized void handleRequest(Element body, PollingRequest request) {
        request.setSession(this);
        request.setSid(sid);
        long r;
        try {
            r = Long.parseLong(body.getAttribute(RID_TAG_NAME));
        } catch (NumberFormatException e) {
            r = -1;
        }
        request.setRid(r);
        for (long end = System.currentTimeMillis() + wait * 1000L; !terminated && r > rid + 1
                && r <= rid + hold + 1 && System.currentTimeMillis() < end;) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        if (terminated || r <= rid || r > rid + hold + 1) {
            request.setCondition(ErrorHandler.SID_NOT_FOUND);
            request.sendError();
            return;
        }
        rid = r;
        notifyAll();
        lastActivity = System.currentTimeMillis();
        try {
            if (authenticated) {
                if (!processInputRequest(body, request, false, false)) {
                    request.sendError();
                    return;
                }
            } else if (authHandler.handleRequest(body, request, request)) {
                authenticated = true;
            }
        } catch (RequestProcessException e) {
            request.sendError();
            return;
        }
        if (ServerResponse.TERMINATE_TYPE.equals(body.getAttribute("type"))) {
            request.terminateConnection();
            return;
        }
        if ("true".equals(body.getAttributeNS(XBOSH, "restart"))) {
            // after SASL the client restarts its stream, and gets the features of a new one
            request.appendContent(BIND_FEATURES);
            request.done();
            return;
        }
        held.add(request);
        flush();
        while (held.size() > hold) {
            ((PollingRequest) held.removeFirst()).done();
        }
    }

    /**
     * Sends the packets of the request to the server, marked with this session's id; with
     * trackAuthIQs the ids of login iqs are kept (isAuthIQId), with fudgeIds the packets' ids
     * are fudged with the sid. False, with the condition set, when the server can't be reached.
     */
    public boolean processInputRequest(Element request, ErrorHandler errorHandler,
        boolean trackAuthIQs, boolean fudgeIds) {
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            StreamElement e = sdf.importElement(n);
            if (fudgeIds && e.getID() != null) e.setID(GatewayUtil.fudgeId(sid, e.getID()));
            if (trackAuthIQs && "iq".equals(e.getLocalName()) && "set".equals(e.getAttributeValue("type"))
                && (e.getFirstElement("query", "jabber:iq:auth") != null
                    || e.getFirstElement("bind", "urn:ietf:params:xml:ns:xmpp-bind") != null)) {
                authIQIds.add(e.getID());
            }
            e.setAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE, sid);
            if (!component.send(e)) {
                errorHandler.setCondition(ErrorHandler.REMOTE_CONNECTION_FAILED);
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isAuthIQId(String id) {
        return authIQIds.contains(id);
    }

    public synchronized void removeAuthIQId(String id) {
        authIQIds.remove(id);
    }

    /**
     * A packet of the server for this session's client.
     */
    synchronized void serverPacket(Packet packet) {
        if (terminated) return;
        if ("jabber:component:accept".equals(packet.getNamespaceURI())) {
            packet.addNamespace(null, "jabber:client");
        }
        ServerResponse response = new ServerResponse(null, null, packet);
        if (packet instanceof StreamError) {
            response.setType(ServerResponse.TERMINATE_TYPE);
            response.setCondition(ServerResponse.REMOTE_STREAM_ERROR_CONDITION);
            response.setStreamError(true);
        } else if (packet instanceof InfoQuery && InfoQuery.RESULT.equals(packet.getType())
            && authIQIds.contains(packet.getID())) {
            response.setAuthDone(true);
        }
        responses.add(response);
        flush();
    }

    /**
     * Answers the held requests, oldest first, while there are server packets.
     */
    private void flush() {
        while (!responses.isEmpty() && !held.isEmpty()) {
            PollingRequest request = (PollingRequest) held.removeFirst();
            lastActivity = System.currentTimeMillis();
            while (!responses.isEmpty()) {
                ServerResponse response = (ServerResponse) responses.removeFirst();
                if (response.isStreamError()) {
                    request.setCondition(response.getCondition());
                    request.setRemoteError(response.getBareString());
                    request.setMessageServerOnTermination(false);
                    request.sendError();
                    return;
                }
                if (authenticated) {
                    Packet p = response.getPayload();
                    if (p.getID() != null && p.getID().startsWith(sid + ID_SID_SEPERATOR)) {
                        p.setID(GatewayUtil.unfudgeId(p.getID()));
                    }
                    request.appendContent(response.getBareString());
                    continue;
                }
                try {
                    authenticated = authHandler.handleResponse(response, request, request);
                } catch (AccessControlException e) {
                    GatewayLog.info("Session " + sid + ": login failed: " + e.getMessage());
                    request.terminateConnection();
                    return;
                }
            }
            request.done();
        }
    }

    /**
     * A held request whose wait time is over is answered empty.
     */
    synchronized void expire(PollingRequest request) {
        if (held.remove(request)) {
            lastActivity = System.currentTimeMillis();
            request.done();
        }
    }

    synchronized boolean isInactive(long now) {
        return held.isEmpty() && now - lastActivity > DEFAULT_INACTIVITY_VALUE * 1000L;
    }

    /**
     * Ends the session; with messageServer the server is told that the user went offline.
     */
    synchronized void terminate(boolean messageServer) {
        if (terminated) return;
        terminated = true;
        manager.removeSession(sid);
        if (messageServer) {
            Packet p = sdf.createPacketNode(new NSI("presence", "jabber:client"), Presence.class);
            p.setType(Presence.UNAVAILABLE);
            p.setAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE, sid);
            component.send(p);
        }
        while (!held.isEmpty()) {
            PollingRequest request = (PollingRequest) held.removeFirst();
            request.setHeader("<body type='" + ServerResponse.TERMINATE_TYPE
                + "' xmlns='http://jabber.org/protocol/httpbind'>");
            request.done();
        }
        GatewayLog.info("Session " + sid + " ended");
    }
}
