package com.meltatra.im.server;

import com.sun.im.service.util.Worker;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.x.core.PrivacyList;

/**
 * An endpoint reached through an XML stream: a client or server session, a component, or a
 * user behind a server or gateway. It carries the user, the last presence (sent on to the
 * listeners), the active privacy list and the iq results held back until a roster change is
 * confirmed. send() queues packets and writes them in order on a worker thread; sendNow()
 * writes at once.
 */
public class StreamEndPoint extends EndPoint implements EndPointListener {

    static JSOImplementation jso = NMS.jso;

    private Stream _stream;
    BaseUser user;
    private Presence _presence;
    private PrivacyList _activePrivacyList;
    private final LinkedList _delayed = new LinkedList();
    private final LinkedList _out = new LinkedList();
    private boolean _draining = false;

    public StreamEndPoint() {
    }

    public StreamEndPoint(JID jid) {
        super(jid);
    }

    public StreamEndPoint(String jid) {
        super(jid);
    }

    public Stream getStream() {
        return _stream;
    }

    void setStream(Stream stream) {
        _stream = stream;
    }

    public StreamDataFactory getDataFactory() {
        Stream s = getStream();
        return (s != null) ? s.getDataFactory() : jso.getDataFactory();
    }

    /**
     * The address the endpoint connects from, where a socket of its own is known.
     */
    public InetAddress getClientAddress() {
        return null;
    }

    public BaseUser getUser() {
        return user;
    }

    public void setUser(BaseUser u) {
        user = u;
    }

    /**
     * Whether a packet from this endpoint may be handled; stamps a missing from.
     */
    boolean validate(Packet packet) {
        if (packet.getFrom() == null) packet.setFrom(getJID());
        return true;
    }

    /**
     * Whether the stream header declares uri for the prefix (null: the default namespace).
     */
    boolean checkNamespace(StreamContext ctx, String uri, String prefix) {
        return uri.equals(ctx.getNamespaceURI(prefix));
    }

    public static StreamElement importElement(String xml) {
        return jso.getDataFactory().importElement(xml);
    }

    public static StreamElement importElement(org.w3c.dom.Element e) {
        return jso.getDataFactory().importElement(e);
    }

    // presence

    public Presence getPresence() {
        return _presence;
    }

    public void updatePresence(Packet p) throws StreamException {
        updatePresence((Presence) p);
    }

    /**
     * Keeps the presence, picks the user's active session again and sends the presence to the
     * listeners.
     */
    public void updatePresence(Presence p) throws StreamException {
        _presence = (Presence) p.copy();
        BaseUser u = getUser();
        if (u != null) u.resetActiveSession();
        notify(p, this, getJID());
    }

    public Presence getUnavailablePresence() {
        Presence p = (Presence) getDataFactory().createPacketNode(PresenceHandler.NAME, Presence.class);
        p.setType(Presence.UNAVAILABLE);
        p.setFrom(getJID());
        return p;
    }

    /**
     * True once an available presence was received.
     */
    public boolean isAvailable() {
        Presence p = _presence;
        return p != null && p.getType() == null;
    }

    public int getPriority() {
        Presence p = _presence;
        StreamElement e = (p == null) ? null : p.getFirstElement("priority");
        try {
            return (e == null) ? 0 : Integer.parseInt(e.normalizeTrimText());
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    private static final String[] SHOW = {"dnd", "xa", "away", "", "chat"};

    private static int rank(Presence p) {
        if (p == null || p.getType() != null) return 0;
        StreamElement e = p.getFirstElement("show");
        String show = (e == null) ? "" : e.normalizeTrimText();
        for (int i = 0; i < SHOW.length; i++) if (SHOW[i].equals(show)) return i + 1;
        return 4;
    }

    /**
     * Order: chat, available, away, xa, dnd, unavailable.
     */
    public boolean isMoreAvailableThan(Presence p) {
        return rank(_presence) > rank(p);
    }

    public PrivacyList getActivePrivacyList() {
        return _activePrivacyList;
    }

    void setActivePrivacyList(PrivacyList pl) {
        _activePrivacyList = pl;
    }

    private final LinkedList _groupChats = new LinkedList();

    void addGroupChat(GroupChat gc) {
        synchronized (_groupChats) {
            if (!_groupChats.contains(gc)) _groupChats.add(gc);
        }
    }

    void removeGroupChat(GroupChat gc) {
        synchronized (_groupChats) {
            _groupChats.remove(gc);
        }
    }

    /**
     * The rooms this session is in, which it leaves; the session is in none afterwards.
     */
    public Collection clearGroupChats() {
        synchronized (_groupChats) {
            Collection c = new LinkedList(_groupChats);
            _groupChats.clear();
            return c;
        }
    }

    /**
     * Mirrors the rooms this session is in to a cluster peer: the peer gets the session's
     * presence in each of them.
     */
    void mirrorDistributedMemberships(PeerServer peer) {
        Presence p = getPresence();
        Object[] rooms;
        synchronized (_groupChats) {
            rooms = _groupChats.toArray();
        }
        for (int i = 0; p != null && i < rooms.length; i++) {
            Presence copy = (Presence) p.copy();
            copy.setFrom(getJID());
            copy.setTo(((GroupChat) rooms[i]).getInRoomJID(getJID()));
            peer.send(copy);
        }
    }

    /**
     * Whether the session lives on a cluster peer; only peer endpoints do.
     */
    boolean hostedOnPeer() {
        return false;
    }

    // sending

    public void send(Packet p) {
        send(p, null, null);
    }

    public void send(Packet p, MonitorTransaction transaction) {
        send(p, transaction, null);
    }

    /**
     * Queues the packet; the queue is written on the worker (the server's outbound worker when
     * null), one packet after the other. The transaction ends when the packet is written.
     */
    public void send(Packet p, MonitorTransaction transaction, Worker worker) {
        synchronized (_out) {
            _out.add(new Object[] {p, transaction});
            if (_draining) return;
            _draining = true;
        }
        if (worker == null) worker = NMS.get().getOutWorker();
        worker.addRunnable(new Runnable() {
            public void run() {
                drain();
            }
        });
    }

    public void send(Packet[] pa) {
        for (int i = 0; i < pa.length; i++) send(pa[i]);
    }

    private void drain() {
        while (true) {
            Object[] e;
            synchronized (_out) {
                if (_out.isEmpty()) {
                    _draining = false;
                    return;
                }
                e = (Object[]) _out.removeFirst();
            }
            boolean sent = false;
            try {
                sent = sendNow((Packet) e[0]);
            } catch (Exception x) {
                Log.info("EndPoint[" + getJID() + "] cannot send: " + x);
            }
            if (e[1] != null) ((MonitorTransaction) e[1]).stop(sent);
        }
    }

    /**
     * The packet as text for the transfer log, without the payload of in-band bytestream data.
     */
    static String getIBBDataCleanedPacket(Packet packet) {
        return packet.toString().replaceAll("(<data\\b[^>]*>)[^<]+", "$1...");
    }

    boolean sendNow(Packet packet) throws StreamException {
        Stream s = getStream();
        if (s == null) throw new StreamException("no stream");
        s.send(packet);
        return true;
    }

    public void sendStreamError(String condition) {
        sendStreamError(condition, null, null);
    }

    /**
     * A stream error; for see-other-host the host goes in the condition, else the text.
     */
    public void sendStreamError(String condition, String text, String host) {
        try {
            Stream s = getStream();
            if (s != null) s.send(getDataFactory().createStreamError(condition, (host != null) ? host : text));
        } catch (StreamException e) {
            Log.info("EndPoint[" + getJID() + "] cannot send stream error " + condition + ": " + e);
        }
    }

    public void close() {
        Stream s = getStream();
        if (s == null) return;
        try {
            s.close();
        } catch (StreamException e) {
            Log.printStackTrace(e);
        }
        try {
            s.disconnect();
        } catch (StreamException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * The transport is gone: nothing more is sent and nobody listens any more.
     */
    public void disconnected() {
        synchronized (_out) {
            _out.clear();
        }
        removeAllListeners();
    }

    // errors and results

    public void sendError(Packet packet, PacketError.Type type, String condition, String text) {
        sendError(packet, type, condition, text, null, null, null, null);
    }

    public void sendError(Packet packet, PacketError.Type type, String condition, String text,
            MonitorTransaction transaction) {
        sendError(packet, type, condition, text, null, null, null, transaction);
    }

    public void sendError(Packet packet, PacketError.Type type, String condition, String text,
            JID from, JID to, StreamElement payload) {
        sendError(packet, type, condition, text, from, to, payload, null);
    }

    /**
     * Returns the packet as an error: from (default: its to) to (default: its sender), with the
     * payload in place of its children when given. An error is never answered.
     */
    public void sendError(Packet packet, PacketError.Type type, String condition, String text,
            JID from, JID to, StreamElement payload, MonitorTransaction transaction) {
        if (Packet.ERROR.equals(packet.getType())) {
            if (transaction != null) transaction.stop(false);
            return;
        }
        Packet p = (Packet) packet.copy();
        if (payload != null) {
            p.clearElements();
            p.add((StreamElement) payload.copy());
        }
        p.setType(Packet.ERROR);
        p.setFrom((from != null) ? from : packet.getTo());
        p.setTo((to != null) ? to : (packet.getFrom() != null) ? packet.getFrom() : getJID());
        PacketError e = getDataFactory().createPacketError((type != null) ? type : PacketError.CANCEL, condition);
        if (text != null) e.setText(text);
        p.add(e);
        // an error answers a request that failed, and its transaction counts as failed
        if (transaction != null) transaction.stop(false);
        send(p);
    }

    public void sendResult(Packet packet) {
        sendResult(packet, null, null, null, null, null);
    }

    public void sendResult(Packet packet, MonitorTransaction transaction) {
        sendResult(packet, null, null, null, transaction, null);
    }

    public void sendResult(Packet packet, StreamElement query) {
        sendResult(packet, query, null, null, null, null);
    }

    public void sendResult(Packet packet, StreamElement query, MonitorTransaction transaction) {
        sendResult(packet, query, null, null, transaction, null);
    }

    /**
     * Answers an iq with a result holding the query, from (default: its to) to (default: its
     * sender); the packet before, when given, is sent first.
     */
    public void sendResult(Packet packet, StreamElement query, JID from, JID to,
            MonitorTransaction transaction, Packet before) {
        Packet r = result(packet);
        if (from != null) r.setFrom(from);
        if (to != null) r.setTo(to);
        if (query != null) r.add(query);
        if (before != null) send(before);
        send(r, transaction);
    }

    private Packet result(Packet request) {
        Packet r = getDataFactory().createPacketNode(AbstractHandler.IQ_NAME, InfoQuery.class);
        r.setType(InfoQuery.RESULT);
        r.setID(request.getID());
        r.setFrom(request.getTo());
        r.setTo((request.getFrom() != null) ? request.getFrom() : getJID());
        return r;
    }

    // results held back until a roster change is confirmed

    public void addDelayedResult(Packet request, StreamElement item) {
        synchronized (_delayed) {
            _delayed.add(new Object[] {request, item.copy()});
        }
    }

    /**
     * The result for the request held with an item the comparator finds equal (0) to item; the
     * request is no longer held.
     */
    public Packet getDelayedResult(Comparator c, StreamElement item) {
        synchronized (_delayed) {
            for (Iterator i = _delayed.iterator(); i.hasNext();) {
                Object[] e = (Object[]) i.next();
                if (c.compare(e[1], item) == 0) {
                    i.remove();
                    return result((Packet) e[0]);
                }
            }
        }
        return null;
    }

    /**
     * Forgets the held requests with the id of p.
     */
    public void removeDelayedResult(Packet p) {
        synchronized (_delayed) {
            for (Iterator i = _delayed.iterator(); i.hasNext();) {
                String id = ((Packet) ((Object[]) i.next())[0]).getID();
                if (id != null && id.equals(p.getID())) i.remove();
            }
        }
    }

    /**
     * The in-band byte streams this session has opened, by sid.
     */
    private final Map _byteStreams = Collections.synchronizedMap(new HashMap());

    void addByteStream(String sid, XMPPByteStream stream) {
        _byteStreams.put(sid, stream);
    }

    XMPPByteStream getByteStream(String sid) {
        return (XMPPByteStream) _byteStreams.get(sid);
    }

    void removeByteStream(String sid) {
        _byteStreams.remove(sid);
    }

    // in-band bytestream packets handed over by EndPoint.notify

    void processIBBOpenPacket(JID from, String sid) {
        Log.debug("EndPoint[" + getJID() + "] IBB stream " + sid + " opened by " + from);
    }

    void removeIBBStream(String sid) {
        Log.debug("EndPoint[" + getJID() + "] IBB stream " + sid + " done");
    }

    void processIBBPacket(Packet p, JID from, StreamElement data) {
        p.setFrom(from);
        p.setTo(getJID());
        send(p);
    }

    void processSunAttachPacket(Packet p, JID from, String sid) {
        p.setFrom(from);
        p.setTo(getJID());
        send(p);
    }
}
