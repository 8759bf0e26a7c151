package com.meltatra.im.server;

import com.sun.im.service.xmpp.jso.impl.x.event.MessageEventNode;

import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.tls.StartTLSPacket;

/**
 * Hands every packet of a client stream to its handler: StartTLS, SASL and jabber:iq:auth
 * before login, then messages, presence by type, and iq requests by the namespace of their
 * query; what is addressed to the group chat service goes to its rooms, pubsub requests to the
 * news service. An iq request to another server or a component goes to it; one no handler
 * takes is relayed when it is addressed to another entity, and answered with
 * service-unavailable otherwise. The server and component dispatchers pass the packets
 * of their endpoints on to this one.
 */
public class ClientPacketDispatcher {

    static {
        NMS.jso.getDataFactory().registerElementFactory(new MessageEventNode.Factory());
    }

    RosterHandler rosterHandler = new RosterHandler();
    NewsHandler newsHandler = new NewsHandler();
    PresenceHandler presenceHandler = new PresenceHandler(rosterHandler, newsHandler);
    IBBHandler ibbHandler = new IBBHandler();
    MessageHandler messageHandler = new MessageHandler(ibbHandler);
    DiscoHandler discoHandler = new DiscoHandler();
    GroupChatHandler groupChatHandler = new GroupChatHandler();
    SaslHandler saslHandler = new SaslHandler();
    TLSHandler tlsHandler = new TLSHandler();
    AuthHandler authHandler = new AuthHandler();
    BindHandler bindHandler = new BindHandler();
    SessionHandler sessionHandler = new SessionHandler();
    PrivacyHandler privacyHandler = new PrivacyHandler();
    PrivateHandler privateHandler = new PrivateHandler();
    RegisterHandler registerHandler = new RegisterHandler();
    SearchHandler searchHandler = new SearchHandler();
    VersionHandler versionHandler = new VersionHandler();

    protected ClientPacketDispatcher() {
        discoHandler.addDiscoverable("search", searchHandler);
        discoHandler.addDiscoverable(GroupChatHandler.SERVICE, groupChatHandler);
        discoHandler.addDiscoverable(NewsHandler.SERVICE, newsHandler);
    }

    IBBHandler getIBBHandler() {
        return ibbHandler;
    }

    public void handle(StreamEndPoint session, Packet packet) {
        if (session instanceof ClientSession && !((ClientSession) session).authenticated()) {
            handleUnauthenticated((ClientSession) session, packet);
        } else if (packet instanceof SASLPacket) {
            Log.debug("[Dispatcher] SASL packet after login ignored: " + packet.getLocalName());
        } else if (!(packet instanceof InfoQuery) && groupChatHandler.serves(packet.getTo())) {
            groupChatHandler.process(session, packet);
        } else if (packet instanceof Message) {
            messageHandler.process(session, packet);
        } else if (packet instanceof Presence) {
            handlePresence(session, packet);
        } else if (packet instanceof InfoQuery) {
            handleIQ(session, packet);
        } else {
            Log.info("[Dispatcher] unexpected " + packet.getLocalName() + " from " + session.getJID());
        }
    }

    /**
     * Before login only StartTLS, SASL, jabber:iq:auth and jabber:iq:register are taken; anything else
     * ends the stream with not-authorized.
     */
    private void handleUnauthenticated(ClientSession session, Packet packet) {
        String ns = namespace(packet);
        if (packet instanceof SASLPacket) {
            saslHandler.process(session, packet);
        } else if (packet instanceof StartTLSPacket) {
            tlsHandler.process(session, packet);
        } else if (packet instanceof InfoQuery && "jabber:iq:auth".equals(ns)) {
            authHandler.process(session, packet);
        } else if (packet instanceof InfoQuery && "jabber:iq:register".equals(ns)) {
            registerHandler.process(session, packet);
        } else {
            Log.info("[Dispatcher] " + packet.getLocalName() + " before login: closing the stream");
            session.sendStreamError("not-authorized");
            session.close();
        }
    }

    /**
     * Subscription answers to another server's user go through its session; other presence to
     * such users is sent to that server as it is.
     */
    private void handlePresence(StreamEndPoint session, Packet packet) {
        Packet.Type type = packet.getType();
        JID to = packet.getTo();
        RemoteSession rs = null;
        if (to != null && !to.getDomain().equalsIgnoreCase(NMS.getName())
                && !(session instanceof RemoteEndPoint)) {
            rs = NMS.getRemoteSession(to);
        }
        if (rs != null && Presence.SUBSCRIBED.equals(type)) {
            presenceHandler.subscribedRemote(session, packet, rs);
        } else if (rs != null && Presence.UNSUBSCRIBED.equals(type)) {
            presenceHandler.unsubscribedRemote(session, packet, rs);
        } else if (rs != null && type != null && !Packet.ERROR.equals(type)) {
            try {
                if (session.validate(packet)) rs.send(session, packet);
            } catch (StreamException e) {
                Log.info("[Dispatcher] cannot send to " + to + ": " + e);
            }
        } else if (Presence.SUBSCRIBE.equals(type)) {
            presenceHandler.subscribe(session, packet);
        } else if (Presence.SUBSCRIBED.equals(type)) {
            presenceHandler.subscribed(session, packet);
        } else if (Presence.UNSUBSCRIBE.equals(type)) {
            presenceHandler.unsubscribe(session, packet);
        } else if (Presence.UNSUBSCRIBED.equals(type)) {
            presenceHandler.unsubscribed(session, packet);
        } else if (Presence.PROBE.equals(type)) {
            presenceHandler.probe(session, packet);
        } else {
            presenceHandler.update(session, packet, this);
        }
    }

    private void handleIQ(StreamEndPoint session, Packet packet) {
        Packet.Type type = packet.getType();
        if (!InfoQuery.GET.equals(type) && !InfoQuery.SET.equals(type)) {
            // results and errors go to whoever they are addressed to
            relay(session, packet);
            return;
        }
        JID to = packet.getTo();
        if (to != null && !to.hasNode() && (NMS.getRemoteSession(to) != null
                || !("." + to.getDomain()).toLowerCase().endsWith("." + NMS.getName().toLowerCase()))) {
            // another server or a component answers for itself, as it gets its messages; a
            // domain that is neither this server nor one of its services gets the routing's error
            relay(session, packet);
            return;
        }
        String ns = namespace(packet);
        if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
            bindHandler.process(session, packet);
        } else if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
            sessionHandler.process(session, packet);
        } else if ("jabber:iq:auth".equals(ns)) {
            authHandler.process(session, packet);
        } else if ("jabber:iq:roster".equals(ns)) {
            rosterHandler.process(session, packet, this);
        } else if ("jabber:iq:privacy".equals(ns)) {
            privacyHandler.process(session, packet);
        } else if ("jabber:iq:private".equals(ns)) {
            privateHandler.process(session, packet);
        } else if ("jabber:iq:register".equals(ns)) {
            registerHandler.process(session, packet);
        } else if ("jabber:iq:search".equals(ns)) {
            searchHandler.process(session, packet);
        } else if (IBBHandler.NAMESPACE.equals(ns)) {
            ibbHandler.processIQ(session, packet);
        } else if (VersionHandler.NAMESPACE.equals(ns)) {
            versionHandler.process(session, packet);
        } else if ("http://jabber.org/protocol/disco#info".equals(ns)) {
            discoHandler.processInfoQuery(session, packet);
        } else if ("http://jabber.org/protocol/disco#items".equals(ns)) {
            discoHandler.processItemsQuery(session, packet);
        } else if (DiscoHandler.NAMESPACE_AGENTS.equals(ns)) {
            discoHandler.processAgentInfoRequest(session, packet);
        } else if (DiscoHandler.NAMESPACE_BROWSE.equals(ns)) {
            discoHandler.processBrowseRequest(session, packet);
        } else if (groupChatHandler.serves(packet.getTo())) {
            groupChatHandler.process(session, packet);
        } else if (newsHandler.serves(packet.getTo()) && ns != null && ns.startsWith(NewsHandler.NAMESPACE)) {
            newsHandler.process(session, packet, this);
        } else {
            if (to != null && (to.hasNode() || !to.getDomain().equalsIgnoreCase(NMS.getName()))) {
                relay(session, packet);
            } else if (session.validate(packet)) {
                session.sendError(packet, PacketError.CANCEL, "service-unavailable", null);
            }
        }
    }

    /**
     * Sends the packet to the user it is addressed to. Only a request that reaches nobody is
     * answered with an error.
     */
    private void relay(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) return;
        boolean request = InfoQuery.GET.equals(packet.getType()) || InfoQuery.SET.equals(packet.getType());
        try {
            BaseUser u = AbstractHandler.getUser(packet.getTo());
            int status = (u == null) ? 2 : u.send(packet, session.getUser());
            if (status == 2 && request) session.sendError(packet, PacketError.CANCEL, "service-unavailable", null);
        } catch (Exception e) {
            Log.info("[Dispatcher] cannot relay to " + packet.getTo() + ": " + e);
            if (request) session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.getMessage());
        }
    }

    /**
     * The namespace of the packet's first child element, or null.
     */
    private static String namespace(Packet packet) {
        List l = packet.listElements();
        return l.isEmpty() ? null : ((StreamElement) l.get(0)).getNamespaceURI();
    }
}
