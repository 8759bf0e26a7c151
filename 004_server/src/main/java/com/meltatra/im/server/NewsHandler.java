/*
 * Handles publish-subscribe requests sent to the news service and answers service discovery for
 * the service and its channels. process reads the operation element, maps its node to a channel
 * address with encode, and looks that channel up in Settings. It then checks the sender's access
 * bits and carries out the operation on the NewsChannel. Along the way it keeps the news storage
 * provider, the archive and the user's news roster in step. Creating and deleting a channel also
 * need the topics add/delete ACL.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.service.util.StringUtility;

import java.util.Iterator;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * News channels (publish-subscribe nodes). A node is the channel whose JID is the node name,
 * escaped as a JID local part, at the domain. Requests go to the service at pubsub.<domain>,
 * the address the channels send their events from; what a user may do on a channel is its
 * access (NewsChannel.getAccess: 2 read and subscribe, 4 publish and retract, 8 manage), and
 * the sysTopicsAdd ACL decides who may create and delete channels.
 */
public class NewsHandler extends AbstractHandler implements Discoverable {

    public static final String NAMESPACE = "http://jabber.org/protocol/pubsub";

    public static final NSI NSI_PUBSUB = new NSI("pubsub", NAMESPACE);

    /** The first label of the service's domain, the key it is discovered under. */
    static final String SERVICE = "pubsub";

    /**
     * The channel address of a node: "a b" in example.com gives "a\20b@example.com".
     */
    public static String encode(String node, String domain) {
        // Quotes characters that cannot appear in a JID local part, so a node name maps to a
        // single channel address; decode reverses this.
        return StringUtility.quoteSpecialCharacters(node) + "@" + domain;
    }

    /**
     * The node name of a channel address.
     */
    public static String decode(String address) {
        // Takes the local part of the address and undoes encode's quoting.
        return StringUtility.unquoteSpecialCharacters(StringUtility.getLocalPartFromAddress(address));
    }

    /**
     * The loaded channel with that address, or null.
     */
    NewsChannel getNewsChannel(StreamEndPoint session, String address) {
        // The address is normalized by a JID round trip before the Settings lookup. fillInfo
        // treats a RuntimeException from here as a bad node name.
        return Settings.getSettings().getNewsChannel(new JID(address).toString());
    }

    boolean serves(JID jid) {
        // Only the bare service domain pubsub.<server name> matches, with case ignored; an address
        // with a node, such as a channel, does not match.
        return jid != null && !jid.hasNode() && jid.getDomain().equalsIgnoreCase(SERVICE + "." + NMS.getName());
    }

    /**
     * A pubsub request: its first element names the operation on the node it gives.
     */
    void process(StreamEndPoint session, Packet packet, ClientPacketDispatcher dispatcher) {
        // Packets that fail the session's validation are dropped without a reply.
        if (!session.validate(packet)) return;
        // Client sessions use the session's own JID; other sessions take the address that the
        // packet carries.
        JID from = (session instanceof ClientSession) ? session.getJID() : packet.getFrom();
        BaseUser user = session.getUser();
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement pubsub = packet.getFirstElement();
        // op is the operation element inside pubsub. With none, name is empty and node is null, so
        // the request ends with bad-request.
        StreamElement op = pubsub.getFirstElement();
        boolean get = InfoQuery.GET.equals(packet.getType());
        try {
            String name = (op == null) ? "" : op.getLocalName();
            String node = (op == null) ? null : op.getAttributeValue("node");
            // Listing affiliations needs no node: it returns the user's news roster, or an empty
            // affiliations element when there is none.
            if (name.equals("affiliations") && get) {
                StreamElement roster = dispatcher.rosterHandler.getNewsRoster(user, session);
                if (roster == null) {
                    roster = sdf.createElementNode(NSI_PUBSUB);
                    roster.add(sdf.createElementNode(new NSI("affiliations", NAMESPACE)));
                }
                session.sendResult(packet, roster);
                return;
            }
            if (node == null) {
                session.sendError(packet, PacketError.MODIFY, "bad-request", "a node is needed");
                return;
            }
            // The address uses the server name as its domain, not the service domain the request
            // was sent to.
            String address = new JID(encode(node, NMS.getName())).toString();
            NewsChannel nc = getNewsChannel(session, address);
            // Creation is handled before the existence check, because the channel must not exist
            // yet; the lookup result is passed on so create can refuse a duplicate.
            if (name.equals("create") && !get) {
                create(session, packet, dispatcher, from, address, node, nc != null);
                return;
            }
            if (nc == null) {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", "no such channel");
                return;
            }
            // needed is the access bit for the operation: 2 for subscribe, unsubscribe and items,
            // 4 for publish and retract, and 8 for anything else. For example, access 6 allows
            // publishing, but a configure request needs 8, and 6 & 8 is 0, so it is refused.
            int access = nc.getAccess(from, session);
            int needed = (name.equals("subscribe") || name.equals("unsubscribe") || name.equals("items")) ? 2
                : (name.equals("publish") || name.equals("retract")) ? 4 : 8;
            // Delete needs the manage bit and also the ACL checked by canAddDel.
            if ((access & needed) == 0 || (name.equals("delete") && !canAddDel(user))) {
                session.sendError(packet, PacketError.AUTH, "forbidden", "not allowed on this channel");
                return;
            }
            StreamElement result = null;
            if (name.equals("subscribe") && !get) {
                // Without a jid attribute the sender subscribes itself; a jid with another bare
                // address is refused.
                JID jid = (op.getAttributeValue("jid") == null) ? from : new JID(op.getAttributeValue("jid"));
                if (!jid.toBareJID().equals(from.toBareJID())) {
                    session.sendError(packet, PacketError.MODIFY, "bad-request", "only the sender subscribes");
                    return;
                }
                nc.addSubscriber(session, packet, from.toBareJID());
                ArchiveProviders.archiveEvent("subscribe", address, from.toBareJID().toString());
                // Each available session of the user starts receiving the channel's events.
                // Unsubscribe below removes all sessions, whether available or not.
                for (Iterator i = user.availableSessionsIterator(); i.hasNext();) {
                    nc.addListener((StreamEndPoint) i.next());
                }
                // The same entity goes into the reply, as a copy, and into the user's news roster.
                StreamElement entity = entity(sdf, node, from.toBareJID().toString(), nc.getAffiliation(from.toString(), session), "subscribed");
                result = sdf.createElementNode(NSI_PUBSUB);
                result.add(entity.copy());
                dispatcher.rosterHandler.updateNewsRoster(user, entity, node, session, false);
            } else if (name.equals("unsubscribe") && !get) {
                nc.removeSubscriber(session, packet);
                ArchiveProviders.archiveEvent("unsubscribe", address, from.toBareJID().toString());
                for (Iterator i = user.sessionsIterator(); i.hasNext();) {
                    nc.removeListener((StreamEndPoint) i.next());
                }
                // After the subscriber is removed, the affiliations are saved to the news store
                // here.
                RealmManager.getNewsStorageProvider().saveAffiliations(nc.getUID(), nc.getAffiliations(session).toString());
                StreamElement entity = entity(sdf, node, from.toBareJID().toString(), nc.getAffiliation(from.toString(), session), "none");
                dispatcher.rosterHandler.updateNewsRoster(user, entity, node, session, false);
            } else if (name.equals("publish") && !get) {
                result = sdf.createElementNode(NSI_PUBSUB);
                StreamElement published = sdf.createElementNode(new NSI("publish", NAMESPACE));
                published.setAttributeValue("node", node);
                result.add(published);
                for (Iterator i = op.listElements("item").iterator(); i.hasNext();) {
                    StreamElement item = (StreamElement) i.next();
                    // Items sent without an ID get a generated one, written into the packet before
                    // addMessage stores it, and the IDs are echoed in the reply.
                    if (item.getID() == null) item.setID(getUniqueID("item"));
                    StreamElement id = sdf.createElementNode(new NSI("item", NAMESPACE));
                    id.setID(item.getID());
                    published.add(id);
                }
                nc.addMessage(session, packet);
                // Archiving runs per item and only while the archive is enabled. The check sits in
                // the loop condition, so nothing is walked when archiving is off.
                for (Iterator i = op.listElements("item").iterator(); _archive.enabled() && i.hasNext();) {
                    archiveNews(session, from, address, (StreamElement) i.next());
                }
            } else if (name.equals("retract") && !get) {
                nc.deleteMessage(session, packet);
            } else if (name.equals("items") && get) {
                result = sdf.createElementNode(NSI_PUBSUB);
                StreamElement items = sdf.createElementNode(new NSI("items", NAMESPACE));
                items.setAttributeValue("node", node);
                result.add(items);
                StreamElement[] messages = nc.getMessages(session);
                for (int i = 0; i < messages.length; i++) {
                    // When the request has no item elements, every stored message is returned;
                    // otherwise only messages whose IDs the request lists are returned.
                    if (op.getFirstElement("item") == null || hasItem(op, messages[i].getID())) items.add(messages[i]);
                }
            } else if (name.equals("entities")) {
                StreamElement entities = nc.getAffiliations(session);
                // A get returns a copy of the affiliations; a set merges the sent entities into
                // them.
                if (get) result = (StreamElement) entities.copy();
                else nc.mergeAffiliations(packet, true, session);
            } else if (name.equals("configure")) {
                // A get returns a copy of the configuration. A set needs an x-data form in the
                // configure element, and setConfiguration receives the whole pubsub element.
                if (get) result = (StreamElement) nc.getConfiguration(session).copy();
                else if (op.getFirstElement(XDataForm.NAME) == null) {
                    session.sendError(packet, PacketError.MODIFY, "bad-request", "a form is needed");
                    return;
                } else nc.setConfiguration(pubsub);
            } else if (name.equals("delete") && !get) {
                // Deletion runs in this order: the channel is removed, its listeners and messages
                // are dropped, its storage is destroyed, and last it is taken out of Settings.
                nc.removeNewsChannel(session, packet);
                nc.removeAllListeners();
                nc.deleteMessages();
                RealmManager.getNewsStorageProvider().destroy(nc.getUID());
                Settings.getSettings().removeNewsChannel(nc, user);
            } else {
                // Unknown operations end here, and so do known ones sent with the wrong iq type,
                // such as subscribe sent as a get.
                session.sendError(packet, PacketError.CANCEL, "feature-not-implemented", name);
                return;
            }
            // Operations without a reply body (unsubscribe, retract, entities or configuration
            // sets, and delete) reach this with result still null.
            session.sendResult(packet, result);
        } catch (Exception e) {
            Log.printStackTrace(e);
            // Any failure is logged and answered with internal-server-error carrying the exception
            // message.
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.getMessage());
        }
    }

    /**
     * Archives a published item as a message from the publisher to the channel, with the item's
     * ID and its text as the body.
     */
    private static void archiveNews(StreamEndPoint session, JID from, String address, StreamElement item) {
        StreamDataFactory sdf = session.getDataFactory();
        // The item's text, flattened by normalizeText, becomes the body and the item ID becomes
        // the message ID, so the archive records a publish like a message from the publisher to
        // the channel.
        Packet m = sdf.createPacketNode(new NSI("message", null), Message.class);
        m.setFrom(from);
        m.setTo(new JID(address));
        m.setID(item.getID());
        m.add(sdf.createElementNode(new NSI("body", null)));
        m.getFirstElement("body").addText(item.normalizeText());
        ArchiveProviders.archiveMessage(session, m, null, "news", address, null);
    }

    private static boolean canAddDel(BaseUser user) {
        // Only local users can pass, so any other user is refused creation and deletion.
        return (user instanceof LocalUser) && BooleanAcl.checkTopicsAddDel((LocalUser) user);
    }

    /**
     * A new channel, owned by its creator, with the configuration given or the default one.
     */
    private void create(StreamEndPoint session, Packet packet, ClientPacketDispatcher dispatcher, JID from,
            String address, String node, boolean exists) throws Exception {
        BaseUser user = session.getUser();
        NewsStorageProvider provider = RealmManager.getNewsStorageProvider();
        if (!canAddDel(user)) {
            session.sendError(packet, PacketError.AUTH, "forbidden", "not allowed to create channels");
            return;
        }
        // Existence is checked both in memory and in the storage provider, so a stored channel
        // that is not loaded also counts.
        if (exists || provider.exists(address)) {
            session.sendError(packet, PacketError.CANCEL, "conflict", "the channel exists");
            return;
        }
        StreamDataFactory sdf = session.getDataFactory();
        NewsChannel nc = new NewsChannel(address, provider);
        // Storage is created before the channel is initialized and the creator's affiliation is
        // set.
        provider.create(nc.getUID());
        nc.initialize(session);
        // Passing no affiliation element makes entity() mark the creator as owner.
        nc.updateAffiliation(from.toBareJID().toString(), entity(sdf, null, from.toBareJID().toString(), null, "none"), true, session);
        StreamElement pubsub = packet.getFirstElement();
        StreamElement configure = pubsub.getFirstElement("configure");
        // The configuration is applied only when the configure element carries an x-data form;
        // otherwise the channel keeps what initialize gave it.
        if (configure != null && configure.getFirstElement(XDataForm.NAME) != null) nc.setConfiguration(pubsub);
        Settings.getSettings().addNewsChannel(nc, user);
        // The new channel is added to the creator's news roster.
        dispatcher.rosterHandler.updateNewsRoster(user, entity(sdf, node, null, null, "none"), node, session, true);
        Log.info("[News] " + from + " created " + address);
        session.sendResult(packet);
    }

    /**
     * entity node=... jid=... affiliation=... subscription=...; the affiliation is that of the
     * channel entity given, owner without one.
     */
    private static StreamElement entity(StreamDataFactory sdf, String node, String jid, StreamElement affiliation,
            String subscription) {
        StreamElement e = sdf.createElementNode(new NSI("entity", NAMESPACE));
        e.setAttributeValue("node", node);
        e.setAttributeValue("jid", jid);
        e.setAttributeValue(NewsChannel.ATTR_AFFILIATION,
                (affiliation == null) ? "owner" : affiliation.getAttributeValue(NewsChannel.ATTR_AFFILIATION));
        e.setAttributeValue(NewsChannel.ATTR_SUBSCRIPTION, subscription);
        return e;
    }

    private static boolean hasItem(StreamElement op, String id) {
        for (Iterator i = op.listElements("item").iterator(); i.hasNext();) {
            // String.valueOf keeps a null id from throwing here.
            if (String.valueOf(id).equals(((StreamElement) i.next()).getID())) return true;
        }
        return false;
    }

    // discovery of the service and its channels

    public PacketError.Type fillInfo(DiscoInfoQuery query, JID jid, String node, StreamEndPoint session) {
        try {
            // An unknown channel gives CANCEL and a node name that the JID code rejects gives
            // MODIFY; a null return below means success.
            if (node != null && getNewsChannel(session, encode(node, NMS.getName())) == null) return PacketError.CANCEL;
        } catch (RuntimeException badNode) {
            return PacketError.MODIFY;
        }
        // The service itself is described with its own type and name, while a channel is a leaf
        // named by its node.
        query.addIdentity(getCategory(), (node == null) ? getType() : "leaf", (node == null) ? getName() : node);
        query.addFeature(NAMESPACE);
        return null;
    }

    /**
     * The channels the user may see whose names match the node (all without one).
     */
    public PacketError.Type fillItems(DiscoItemsQuery query, JID jid, String node, StreamEndPoint session) {
        // Without a node, every channel visible to the user is matched with the pattern "*".
        NewsChannel[] channels = Settings.getSettings().getNewsChannels(session.getUser(),
                (node == null || node.length() == 0) ? "*" : node, 0, false);
        for (int i = 0; channels != null && i < channels.length; i++) {
            String name = decode(channels[i].getFQName());
            // Each channel is listed at the queried jid, with its decoded name used as both node
            // and name.
            query.addItem(jid, name, name);
        }
        return null;
    }

    public PacketError.Type updateItems(DiscoItemsQuery query, JID jid, StreamEndPoint session) {
        // The item list cannot be changed through discovery, so every update is refused with
        // MODIFY.
        return PacketError.MODIFY;
    }

    public String getName() {
        return "News channels";
    }

    public String getCategory() {
        return "pubsub";
    }

    public String getType() {
        return "service";
    }

    public String[] getNamespaces() {
        return new String[] {NAMESPACE};
    }

    public PacketError.Type fillAgentInfo(StreamElement agentElement, StreamEndPoint session) {
        return null;
    }

    public PacketError.Type fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session) {
        // The browse answer gives the same category, type and name as disco, at the queried jid.
        query.setAttributeValue("category", getCategory());
        query.setAttributeValue("type", getType());
        query.setAttributeValue("jid", jid.toString());
        query.setAttributeValue("name", getName());
        return null;
    }
}
