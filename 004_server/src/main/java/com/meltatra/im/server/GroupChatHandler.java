package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStorageProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

/**
 * The group chat service (XEP-0045) at muc.<domain>, the sub-domain under which the conference
 * stores keep rooms: a room is room@muc.<domain>, an occupant room@muc.<domain>/nick. Joining a
 * room that does not exist creates it, when the sysRoomsAdd ACL lets the user. Rooms are found
 * through service discovery: the items of the service are its public rooms, and a node given
 * with the request is a pattern ('*' is a wildcard) the room JIDs must match.
 */
public class GroupChatHandler extends AbstractHandler implements Discoverable {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc";
    public static final String NAMESPACE_USER = NAMESPACE + "#user";
    static final String NAMESPACE_ADMIN = NAMESPACE + "#admin";
    static final String NAMESPACE_OWNER = NAMESPACE + "#owner";

    /** The first label of the service's domain, the key it is discovered under. */
    static final String SERVICE = "muc";

    // bare room JID -> GroupChatRoom, shared by the dispatchers' handlers
    private static final HashMap _rooms = new HashMap();

    static ConferenceStorageProvider getStore() {
        return RealmManager.getConferenceStorageProvider();
    }

    /**
     * Whether jid is the service or one of its rooms.
     */
    boolean serves(JID jid) {
        return jid != null && jid.getDomain().equalsIgnoreCase(SERVICE + "." + NMS.getName());
    }

    /**
     * The room with that address (a resource is ignored), loaded from the store when it is kept
     * there; null when there is none.
     */
    GroupChat getGroupChat(String address) throws Exception {
        return getRoom(new JID(address));
    }

    GroupChatRoom getRoom(JID jid) throws Exception {
        String id = jid.toBareJID().toString();
        synchronized (_rooms) {
            GroupChatRoom room = (GroupChatRoom) _rooms.get(id);
            if (room == null && serves(jid) && jid.hasNode() && getStore().exists(id)) {
                room = new GroupChatRoom(jid, this, getStore());
                room.load();
                _rooms.put(id, room);
            }
            return room;
        }
    }

    /**
     * The room is closed by the user given.
     */
    void remove(GroupChatRoom room, JID by) {
        synchronized (_rooms) {
            if (_rooms.get(room.getID()) != room) return;
            _rooms.remove(room.getID());
        }
        ArchiveProviders.archiveEvent("close", room.getID(), by.toBareJID().toString());
    }

    /**
     * The session behind an in-room JID (room@muc.<domain>/nick) of a room open here: that
     * occupant's own; null for any other JID.
     */
    static StreamEndPoint getActualSenderEndPoint(StreamEndPoint origin, JID jid) {
        if (jid == null || !jid.hasResource()) return null;
        GroupChatRoom room;
        synchronized (_rooms) {
            room = (GroupChatRoom) _rooms.get(jid.toBareJID().toString());
        }
        return (room == null) ? null : room.getOccupantSession(jid.getResource());
    }

    /**
     * Presence, messages and muc#admin / muc#owner requests for a room. Available presence to a
     * room that does not exist creates it.
     */
    void process(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) return;
        JID from = (session instanceof ClientSession) ? session.getJID() : packet.getFrom();
        boolean request = InfoQuery.GET.equals(packet.getType()) || InfoQuery.SET.equals(packet.getType());
        try {
            GroupChatRoom room = packet.getTo().hasNode() ? getRoom(packet.getTo()) : null;
            if (room == null && packet instanceof Presence && packet.getType() == null && packet.getTo().hasNode()
                    && packet.getTo().hasResource()) {
                BaseUser user = session.getUser();
                if (!(user instanceof LocalUser) || !BooleanAcl.checkRoomsAddDel((LocalUser) user)) {
                    session.sendError(packet, PacketError.CANCEL, "not-allowed", "not allowed to create rooms");
                    return;
                }
                synchronized (_rooms) {
                    room = getRoom(packet.getTo());
                    if (room == null) {
                        room = new GroupChatRoom(packet.getTo(), this, getStore());
                        room.create(from);
                        _rooms.put(room.getID(), room);
                        ArchiveProviders.archiveEvent("setup", room.getID(), from.toBareJID().toString());
                        Log.info("[GroupChat] " + from + " created " + room.getID());
                    }
                }
            }
            if (room == null) {
                if (request || packet instanceof Message) {
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", "no such room");
                }
            } else if (packet instanceof Presence) {
                room.presence(session, from, packet);
            } else if (packet instanceof Message) {
                room.message(session, from, packet);
            } else if (request && packet.getTo().getResource() == null
                    && packet.getFirstElement("query", NAMESPACE_ADMIN) != null) {
                room.admin(session, from, packet);
            } else if (request && packet.getTo().getResource() == null
                    && packet.getFirstElement("query", NAMESPACE_OWNER) != null) {
                room.owner(session, from, packet);
            } else if (request) {
                session.sendError(packet, PacketError.CANCEL, "service-unavailable", null);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            if (request) session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.getMessage());
        }
    }

    // discovery of the service and its rooms

    public PacketError.Type fillInfo(DiscoInfoQuery query, JID jid, String node, StreamEndPoint session) {
        if (!jid.hasNode()) {
            query.addIdentity(getCategory(), getType(), getName());
            query.addFeature(NAMESPACE);
            return null;
        }
        try {
            GroupChatRoom room = getRoom(jid);
            if (room == null) return PacketError.CANCEL;
            room.fillInfo(query);
            return null;
        } catch (Exception e) {
            Log.printStackTrace(e);
            return PacketError.CANCEL;
        }
    }

    /**
     * The public rooms whose JIDs match the node (all without one), or the occupants of a room.
     */
    public PacketError.Type fillItems(DiscoItemsQuery query, JID jid, String node, StreamEndPoint session) {
        try {
            if (jid.hasNode()) {
                GroupChatRoom room = getRoom(jid);
                if (room == null) return PacketError.CANCEL;
                room.fillItems(query);
                return null;
            }
            String pattern = (node == null || node.length() == 0) ? "*" : node;
            TreeSet ids = new TreeSet();
            String[] stored = getStore().search(session.getUser(), pattern, false);
            if (stored != null) ids.addAll(Arrays.asList(stored));
            WildCardPattern wcp = new WildCardPattern(pattern);
            synchronized (_rooms) {
                for (Iterator i = _rooms.keySet().iterator(); i.hasNext();) {
                    String id = (String) i.next();
                    if (wcp.matchIgnoreCase(id)) ids.add(id);
                }
            }
            for (Iterator i = ids.iterator(); i.hasNext();) {
                GroupChatRoom room = getRoom(new JID((String) i.next()));
                if (room != null && room.is(GroupChatRoom.PUBLIC)) query.addItem(room.getJID(), null, room.getName());
            }
            return null;
        } catch (Exception e) {
            Log.printStackTrace(e);
            return PacketError.CANCEL;
        }
    }

    public PacketError.Type updateItems(DiscoItemsQuery query, JID jid, StreamEndPoint session) {
        return PacketError.MODIFY;
    }

    public String getName() {
        return "Conference rooms";
    }

    public String getCategory() {
        return "conference";
    }

    public String getType() {
        return "text";
    }

    public String[] getNamespaces() {
        return new String[] {NAMESPACE};
    }

    public PacketError.Type fillAgentInfo(StreamElement agentElement, StreamEndPoint session) {
        return null;
    }

    public PacketError.Type fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session) {
        query.setAttributeValue("category", getCategory());
        query.setAttributeValue("type", getType());
        query.setAttributeValue("jid", jid.toString());
        query.setAttributeValue("name", getName());
        return null;
    }
}
