/*
 * Routes packets from component streams. A handshake element authenticates the component: its text
 * must equal the SHA-1 of the outbound stream id followed by the component's password, after which
 * the session answers with an empty handshake and the component is reset onto it. Other packets
 * need a session JID and a known component, then go one of four ways: packets with an
 * authSessionId are served for the named client session, packets to a cluster-remote address are
 * forwarded, packets to a node address are checked and handled by the client dispatcher logic, and
 * the rest go to the component itself. Unknown components and sessions without a JID are closed.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.util.DigestHash;

/*
 * Component packet dispatcher
 */
public class ComponentPacketDispatcher 
extends ClientPacketDispatcher {

    protected static final String COMPONENT_PASSWORD_OPTION = "iim_server.components.password";

    protected static final String ELEMENT_HANDSHAKE = "handshake";
    /**
     * The empty handshake reply sent after a successful check is built from this name.
     */
    protected static NSI HANDSHAKE_NAME = new NSI(ELEMENT_HANDSHAKE, null);
    public static final String AUTHENTICATION_SESSION_ID_ATTRIBUTE = "authSessionId";

    private String _defaultPassword = "";

    protected ComponentPacketDispatcher() {
        ServerConfig sc = ServerConfig.getServerConfig();
        // Reads the configured component password, with an empty string as the default.
        _defaultPassword = sc.getSetting(COMPONENT_PASSWORD_OPTION, "");
    }

    public void handle(StreamEndPoint session, Packet packet) {

        if (packet.getLocalName().equals(ELEMENT_HANDSHAKE)) {
            // special case of component authentication
            // handshake 
            StreamDataFactory sdf = session.getDataFactory();
            StreamContext ctx = session.getStream().getOutboundContext();
            String handshake = packet.normalizeText();
            Log.debug("component ID " + session.getStream().getInboundContext().getTo().toString());

            // The component is looked up by the address the stream was opened to; a disabled or
            // unknown component gets its session closed with no reply.
            XMPPComponentSession component = XMPPComponent.get(session.getStream().getInboundContext().getTo());
            String password = null;
            if (component == null) {
                Log.info("[ComponentPacketDispatcher] Component " + 
                      session.getStream().getInboundContext().getTo() + 
                      " is disabled or unknown");
                session.close();
                return;
            }
            password = component.getPassword();
            try {
                Log.debug("Ctx ID " + ctx.getID());
                // Expected value: the SHA-1 of the outbound stream id joined to the password; for
                // example id "abc" and password "p" hash the string "abcp". The comparison is
                // exact and case-sensitive.
                String verify = DigestHash.SHA1.hash(ctx.getID()+password);
                Log.debug("[ComponentPacketDispatcher] SHA1 " + 
                            session.getStream().getOutboundContext().getID() + 
                            " = " + verify);
                if (handshake.equals(verify)) {
                    // generate a valid response
                    session.sendNow(sdf.createPacketNode(HANDSHAKE_NAME));
                    // The inbound-id hash is computed only for this log line and plays no part in
                    // the check.
                    Log.debug("[ComponentPacketDispatcher] sent handshake response: hash based on inbound context: " + 
                               DigestHash.SHA1.hash(session.getStream().getInboundContext().getID()+password));
                    // register component according to component name
                    // from request 
                    component.reset(session, this);		    
                } else {
                    Log.warning("[ComponentPacketDispatcher] failed to validate " +
                                 "handshake for " + session.getJID() + " " + handshake + 
                                 " instead of " + verify);
                    Log.debug("[ComponentPacketDispatcher] hash based on inbound ctx: " + 
                               DigestHash.SHA1.hash(session.getStream().getInboundContext().getID()+password));
                    session.close();
                }
            } catch (StreamException se) {
                session.close();
                Log.printStackTrace(se);
            }
        } else {

            // regular packet received
            if (session.getJID() == null) {
                // not yet registered
                // stop here
                Log.debug("[ComponentPacketDispatcher] Session without identity");
                session.close();
                return;
            }

            // look up the full JID first, then the bare JID
            XMPPComponentSession component = XMPPComponent.get(session.getJID());
            if (component == null) {
                component = XMPPComponent.get(session.getJID().toBareJID());
            }
            if (component == null) {
                Log.debug("[ComponentPacketDispatcher] No such component");
                session.close();
                return;
            }

            // a user of the component (e.g. the HTTP-binding gateway's): the attribute names the
            // user's session, which logs in and is then served as a client; an unavailable
            // presence to the server ends it
            String authSessionId = packet.getAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE);
            if (authSessionId != null) {
                // The attribute is stripped before handling, so it is not passed on. end is true
                // only for an unavailable presence without a to, and the flag passed to
                // getClientSession is false exactly in that case. The packet is handled as if the
                // client session had sent it, that session is then closed when end is true, and a
                // null session drops the packet silently.
                packet.setAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE, null);
                boolean end = packet instanceof Presence && packet.getTo() == null
                    && Presence.UNAVAILABLE.equals(packet.getType());
                try {
                    ClientSession user = component.getClientSession(authSessionId, !end);
                    if (user != null) {
                        super.handle(user, packet);
                        if (end) user.close();
                    }
                } catch (StreamException se) {
                    Log.printStackTrace(se);
                }
                return;
            }

            JID recipient = packet.getTo();
            RemoteSession rs = null;
            // Recipients handled on another cluster node are forwarded, except when the remote
            // session's JID is this session's own JID.
            if (recipient != null &&
                (rs = NMS.getRemoteSession(recipient)) != null) {
                // to be sent to remote machine in a cluster
                sendToRemoteSession(rs, session, packet);
            } else if (recipient != null && recipient.hasNode()) {

                try {

                    Log.debug("[Component:" + session.getJID() + 
                              "] to " + recipient.toBareJID());
                    LocalUser user = RealmManager.getUser(recipient.toBareJID().toString());
                    if (user != null) {
                        boolean doAutoSubscribe = false;
                        JID from = packet.getFrom();
                        // A sender must share the component's domain, compared without regard to
                        // case; otherwise the component gets a not-authorized error. A sender with
                        // a node other than the component's own JID is handled through the
                        // component's endpoint for that address, and in any other case the
                        // component itself is the sender, with a missing from set to the session
                        // JID.
                        if (from != null && !isComponentDomain(from, component)) {
                            Log.info("[Component:" + session.getJID() + 
                                      "] sender outside component domain: " + from);
                            session.sendError(packet, PacketError.CANCEL, 
                                              "not-authorized", "Invalid from: " + from);
                        } else if (from != null && from.hasNode() && !from.equals(component.getJID())) {
                            StreamEndPoint ep = component.getEndPoint(from);
                            super.handle(ep, packet);
                        } else {
                            if (from == null) {
                                packet.setFrom(session.getJID());
                            }
                            super.handle(component, packet);
                        }
                    } else {
                        // A recipient unknown to the realm yields item-not-found, and a
                        // RealmException yields internal-server-error with its message. Any other
                        // exception is only logged.
                        Log.info("[Component:" + session.getJID() + 
                                  "] recipient not found");
                        session.sendError(packet, PacketError.CANCEL, 
                                          "item-not-found", "Not found: " + recipient);
                    }
                } catch (RealmException re) {
                    Log.printStackTrace(re);
                    session.sendError(packet, PacketError.CANCEL, 
                                      "internal-server-error", re.getMessage());
                } catch (Exception e) {			
                    Log.printStackTrace(e);
                }

            } else {
                // Packets with no recipient, or with a domain-only recipient that is not remote,
                // are first processed by the component with the disco handler and then also
                // handled by the client dispatcher logic on the component's behalf.
                Log.debug("[ComponentPacketDispatcher] packet sent to " +
                            "component " + "handler: " + session.getJID());
                component.process(session, packet, discoHandler);
                super.handle(component, packet);
            }
        }
    }

    private boolean isComponentDomain(JID from, XMPPComponentSession component) {
        JID componentJID = component.getJID();
        // A component without a JID or domain matches no sender, so every explicit from is
        // rejected for it.
        if (componentJID == null || componentJID.getDomain() == null) {
            return false;
        }
        return componentJID.getDomain().equalsIgnoreCase(from.getDomain());
    }

    private void sendToRemoteSession(RemoteSession rs,
                                     StreamEndPoint session, Packet packet) {
        if (!rs.getJID().equals(session.getJID())) {
            try {
                rs.send(session, packet);
            } catch (StreamException se) {
                Log.printStackTrace(se);
            }
        }
    }
}
