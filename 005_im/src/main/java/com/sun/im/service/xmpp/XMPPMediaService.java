/*
 * Sends and receives Jingle call signalling as iq packets and reports received requests to
 * MediaListeners. initiate, redirect and terminate build their iq through request(), which sets
 * the action and sid and, when the session runs as a component, the sender address. handle()
 * acknowledges each set request, reads an error answer as a terminate, and hands the action to
 * each listener through the session's fire. The gateway and a user's phone number are found
 * through the session's service lookup.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MediaListener;
import com.sun.im.service.MediaService;
import com.sun.im.service.util.StringUtility;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * Calls as Jingle requests (iq set, http://jabber.org/protocol/jingle) whose action is
 * initiate, redirect or terminate and whose sid names the call; each request received is
 * acknowledged, and an error answer to a request ends its call as a terminate does. The media
 * gateway is the server's item of category gateway and type voip.
 */
class XMPPMediaService implements MediaService, XMPPSession.PacketHandler {

    static final String NS_JINGLE = "http://jabber.org/protocol/jingle";

    private final XMPPSession _s;
    /**
     * handle() iterates a snapshot, so adding listeners while events are dispatched is allowed.
     */
    private final List _listeners = new CopyOnWriteArrayList();

    XMPPMediaService(XMPPSession s) {
        _s = s;
    }

    public void addListener(MediaListener listener) {
        _listeners.add(listener);
    }

    public void initiate(String address) {
        // With id 12 and a clock of 5000 the sid is call-12-5000; initiate sends quietly because
        // it declares no exception, unlike redirect and terminate.
        Packet iq = request("initiate", "call-" + _s.nextId() + "-" + System.currentTimeMillis(), address);
        StreamElement jingle = iq.getFirstElement("jingle", NS_JINGLE);
        // The initiator is the session's own address, and the description child names audio.
        jingle.setAttributeValue("initiator", _s._jid.toString());
        _s.element(jingle, "description", NS_JINGLE + "/audio");
        _s.sendQuietly(iq);
    }

    public void redirect(String id, String initiator, String target) throws CollaborationException {
        // The redirect request goes to the call's initiator and carries the new target as the text
        // of a redirect child.
        Packet iq = request("redirect", id, initiator);
        _s.element(iq.getFirstElement("jingle", NS_JINGLE), "redirect", null).addText(target);
        _s.send(iq);
    }

    public void terminate(String id, String target) throws CollaborationException {
        _s.send(request("terminate", id, target));
    }

    /** A new Jingle request to the address. */
    private Packet request(String action, String sid, String to) {
        Packet iq = _s.iq(InfoQuery.SET, to);
        // Each request gets a fresh packet id, separate from the sid that names the call.
        iq.setID(_s.nextId());
        if (_s._component) iq.setFrom(_s._jid);
        StreamElement jingle = _s.element(iq, "jingle", NS_JINGLE);
        jingle.setAttributeValue("action", action);
        jingle.setAttributeValue("sid", sid);
        return iq;
    }

    public String findMediaGateway() {
        try {
            // A failed lookup reads the same as no gateway.
            return _s.findService("gateway", "voip");
        } catch (CollaborationException e) {
            return null;
        }
    }

    /**
     * The telephonenumber property that the server's user directory (jabber:iq:search) shows
     * for uid.
     */
    public String getAddress(String uid) throws CollaborationException {
        String directory = _s.findService("directory", "user");
        if (directory == null) return null;
        Packet iq = _s.iq(InfoQuery.SET, directory);
        if (_s._component) iq.setFrom(_s._jid);
        // The search sends only the local part of uid, so results may include users of other
        // domains; the loop keeps only the item whose jid equals the bare uid.
        _s.element(_s.element(iq, "query", "jabber:iq:search"), "nick", null)
          .addText(StringUtility.getLocalPartFromAddress(uid));
        StreamElement q = _s.request(iq).getFirstElement("query", "jabber:iq:search");
        for (Iterator i = XMPPSession.children(q, "item").iterator(); i.hasNext();) {
            StreamElement item = (StreamElement) i.next();
            if (!new JID(uid).toBareJID().toString().equals(item.getAttributeValue("jid"))) continue;
            StreamElement x = item.getFirstElement("x", "sun:xmpp:properties");
            for (Iterator j = XMPPSession.children(x, "property").iterator(); j.hasNext();) {
                StreamElement p = (StreamElement) j.next();
                // The property name is matched ignoring case, and the first one that has a value
                // wins, trimmed.
                if ("telephonenumber".equalsIgnoreCase(p.getAttributeValue("name")) && p.getFirstElement("value") != null) {
                    return p.getFirstElement("value").normalizeTrimText();
                }
            }
        }
        return null;
    }

    public boolean handle(Packet p) {
        StreamElement jingle = p.getFirstElement("jingle", NS_JINGLE);
        boolean failed = Packet.ERROR.equals(p.getType());
        // Result and get packets, and anything without a jingle element, return false.
        if (jingle == null || !InfoQuery.SET.equals(p.getType()) && !failed) return false;
        // Error answers are not acknowledged; set requests are answered before any listener runs.
        if (!failed) _s.sendQuietly(_s.reply(p));
        // An error reuses the sid of the jingle element it carries, so the listener ends that
        // call.
        String action = failed ? "terminate" : jingle.getAttributeValue("action");
        String sid = jingle.getAttributeValue("sid");
        String initiator = jingle.getAttributeValue("initiator");
        String from = (initiator != null) ? initiator : p.getFrom().toString();
        // A missing to means the request was addressed to this session's own address.
        String to = (p.getTo() == null) ? _s._jid.toString() : p.getTo().toString();
        StreamElement redirect = jingle.getFirstElement("redirect");
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            MediaListener l = (MediaListener) i.next();
            if ("initiate".equals(action)) _s.fire(() -> l.onInitiate(sid, from, to, p.getID()));
            else if ("redirect".equals(action) && redirect != null) _s.fire(() -> l.onRedirect(sid, redirect.normalizeTrimText()));
            else if ("terminate".equals(action)) _s.fire(() -> l.onTerminate(sid));
        }
        // Unknown actions, and a redirect without a redirect child, notify no one but are still
        // acknowledged and consumed.
        return true;
    }
}
