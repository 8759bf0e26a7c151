package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.util.Worker;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.format.DateTimeProfileFormat;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the packet handlers: finding the addressed user and handing packets to it.
 */
public abstract class AbstractHandler {

    static final NSI IQ_NAME = new NSI("iq", null);

    public static final String AMP_NAMESPACE = "http://jabber.org/protocol/amp";

    ArchiveProviders _archive = ArchiveProviders.getArchiveProvider();

    private static BaseUser _server;

    /**
     * The user a JID addresses: the server itself (a user named by the domain) or a local user
     * for this domain, else the user behind the remote session (server or component) of its
     * domain, else null.
     */
    static BaseUser getUser(JID jid) throws RealmException {
        if (jid == null) return null;
        if (jid.getDomain().equalsIgnoreCase(NMS.getName())) {
            if (jid.hasNode()) return RealmManager.getUser(jid.toBareJID().toString());
            synchronized (AbstractHandler.class) {
                if (_server == null) _server = new BaseUser("", NMS.getName());
            }
            return _server;
        }
        RemoteSession rs = NMS.getRemoteSession(jid);
        StreamEndPoint ep = (rs == null) ? null : rs.getEndPoint(jid.toBareJID());
        return (ep == null) ? null : ep.getUser();
    }

    static JID bareJID(JID jid) {
        return (jid == null) ? null : jid.toBareJID();
    }

    static String getUniqueID() {
        return EndPoint.getUniqueID(null);
    }

    static String getUniqueID(String key) {
        return EndPoint.getUniqueID(key);
    }

    /**
     * The root element of an XML document, parsed with namespaces and without a DTD.
     */
    static Element parseXML(String xml) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Hands the packet to the user it is addressed to; item-not-found when there is none.
     */
    void deliver(StreamEndPoint session, Packet packet) {
        try {
            BaseUser u = getUser(packet.getTo());
            if (u != null) {
                deliver(session, packet, u);
            } else {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", packet.getTo() + " not found");
            }
        } catch (RealmException e) {
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.getMessage());
        }
    }

    void deliver(StreamEndPoint session, Packet packet, BaseUser recipient) {
        deliver(session, packet, null, null, recipient);
    }

    void deliver(StreamEndPoint session, Packet packet, BaseUser recipient, MonitorTransaction transaction) {
        deliver(session, packet, transaction, null, recipient);
    }

    /**
     * Sends the packet to the recipient. The low byte of the result is the disposition (1
     * delivered, 0 kept for later, 2 not delivered), the next byte the AMP action taken (1 drop,
     * 2 error, 3 alert: the packet is not sent; 4 notify). An iq request that reaches nobody is
     * answered with service-unavailable.
     */
    int deliver(StreamEndPoint session, Packet packet, MonitorTransaction transaction, Worker worker,
            BaseUser recipient) {
        StreamElement rule = ampRule(packet, recipient);
        int action = (rule == null) ? 0 : AMP_ACTIONS.indexOf(rule.getAttributeValue("action")) + 1;
        if (action > 0 && action < 4) {
            if (transaction != null) transaction.stop(true);
            return 2 | (action << 8);
        }
        int status;
        try {
            status = recipient.send(packet, session.getUser(), transaction, worker);
        } catch (StreamException e) {
            Log.info("[Handler] cannot deliver to " + packet.getTo() + ": " + e);
            status = 2;
        }
        if (status == 2 && packet instanceof InfoQuery
                && (InfoQuery.GET.equals(packet.getType()) || InfoQuery.SET.equals(packet.getType()))) {
            session.sendError(packet, PacketError.CANCEL, "service-unavailable", null);
        }
        return status | (action << 8);
    }

    // AMP actions by their number less one
    private static final List AMP_ACTIONS = Arrays.asList(new String[] {"drop", "error", "alert", "notify"});

    private static DateTimeProfileFormat _ampDate = DateTimeProfileFormat.getInstance(3);

    /**
     * The first AMP rule (XEP-0079) of a message that applies: expire-at in the past, or a
     * deliver value naming what is going to happen (direct, stored, forward, none); null when
     * none applies or the action is unknown. expire-in never applies at this server.
     */
    private static StreamElement ampRule(Packet packet, BaseUser r) {
        StreamElement amp = packet.getFirstElement("amp", AMP_NAMESPACE);
        if (!(packet instanceof Message) || amp == null) return null;
        JID to = packet.getTo();
        StreamEndPoint s = (to.getResource() != null && r.hasSession(to.getResource()))
            ? r.getSession(to.getResource()) : r.getSession();
        String fate = (s != null && s.isAvailable()) ? "direct"
            : (r instanceof RemoteUser) ? "forward"
            : (r instanceof LocalUser && !Message.CHAT.equals(packet.getType())
               && !Message.GROUPCHAT.equals(packet.getType())) ? "stored" : "none";
        for (Iterator i = amp.listElements("rule").iterator(); i.hasNext();) {
            StreamElement rule = (StreamElement) i.next();
            String c = rule.getAttributeValue("condition"), v = rule.getAttributeValue("value");
            boolean applies = "deliver".equals(c) && fate.equals(v);
            if ("expire-at".equals(c) && v != null) {
                Date d = _ampDate.parse(v, new ParsePosition(0));
                applies = d != null && !d.after(new Date());
            }
            if (applies && AMP_ACTIONS.contains(rule.getAttributeValue("action"))) return rule;
        }
        return null;
    }

    /**
     * A converter refused the content: the sender gets not-acceptable.
     */
    void abortDelivery(StreamEndPoint session, Packet packet, Exception e, MonitorTransaction transaction) {
        Log.info("[Handler] delivery aborted: " + e);
        session.sendError(packet, PacketError.MODIFY, "not-acceptable", e.getMessage(), transaction);
    }

    /**
     * Tells the sender of a message about the AMP action deliver() took: the first rule with
     * that action, in an error (error) or in a message from the server (alert, notify).
     */
    void sendAMPResponse(int action, Packet packet, StreamEndPoint session) {
        if (action < 2 || action > 4) return;
        StreamElement amp = packet.getFirstElement("amp", AMP_NAMESPACE);
        String name = (String) AMP_ACTIONS.get(action - 1);
        StreamElement rule = null;
        for (Iterator i = amp.listElements("rule").iterator(); rule == null && i.hasNext();) {
            StreamElement r = (StreamElement) i.next();
            if (name.equals(r.getAttributeValue("action"))) rule = r;
        }
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement report = sdf.createElementNode(new NSI("amp", AMP_NAMESPACE));
        report.add(rule.copy());
        if (action == 2) {
            StreamElement failed = sdf.createElementNode(new NSI("failed-rules", AMP_NAMESPACE + "#errors"));
            failed.add(rule.copy());
            Packet p = (Packet) packet.copy();
            p.clearElements();
            p.add(report);
            p.setType(Packet.ERROR);
            p.setFrom(NMS.getJID());
            p.setTo(session.getJID());
            PacketError e = sdf.createPacketError(PacketError.MODIFY, "undefined-condition");
            e.add(failed);
            p.add(e);
            session.send(p);
            return;
        }
        report.setAttributeValue("status", name);
        report.setAttributeValue("to", String.valueOf(packet.getTo()));
        report.setAttributeValue("from", String.valueOf(packet.getFrom()));
        Packet m = sdf.createPacketNode(new NSI("message", null), Message.class);
        m.setID(packet.getID());
        m.setFrom(NMS.getJID());
        m.setTo(session.getJID());
        m.add(report);
        session.send(m);
    }
}
