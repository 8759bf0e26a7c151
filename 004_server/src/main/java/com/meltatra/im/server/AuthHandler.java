/*
 * Answers jabber:iq:auth requests on a client session. A user sent elsewhere by RedirectManager is
 * answered there and handled no further. A get returns the field list, echoing any username given.
 * A set is refused on a session that is already logged in or that lacks the required fields.
 * Otherwise it authenticates by password, or else by a digest seeded with the id of the stream's
 * outbound context, then gives the session its user and full JID and adds it to the user. A
 * monitor transaction, when an "auth" factory exists, goes with the error or result that ends the
 * set.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.AuthQuery;

/**
 * Login without SASL (jabber:iq:auth): a get lists the fields, a set with username, resource
 * and password (or digest, the SHA-1 of the stream id and the password) logs the session in
 * and binds the resource.
 */
public class AuthHandler extends AbstractHandler {

    static final String NAMESPACE = "jabber:iq:auth";
    static final NSI NAME = new NSI("query", NAMESPACE);

    /**
     * Stays null when the server has no monitor or the factory cannot be obtained; every
     * transaction is then null.
     */
    static MonitorTransactionFactory tranFactory = null;

    static {
        MonitorInterface monitor = NMS.get().getMonitorInterface();
        if (monitor != null) {
            try {
                tranFactory = monitor.getTransactionFactory("auth");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void process(StreamEndPoint ep, Packet packet) {
        ClientSession session = (ClientSession) ep;
        StreamDataFactory sdf = session.getDataFactory();
        AuthQuery query = (AuthQuery) packet.getExtension(NAMESPACE);
        // The redirect check runs before the type check, so it also applies to gets.
        if (query.getUsername() != null
                && RedirectManager.redirected(session, query.getUsername(), packet.getID())) {
            return;
        }

        if (InfoQuery.GET.equals(packet.getType())) {
            StreamElement fields = sdf.createElementNode(NAME, null);
            String[] names = {"username", "password", "digest", "resource"};
            for (int i = 0; i < names.length; i++) {
                StreamElement f = sdf.createElementNode(new NSI(names[i], null), null);
                // Only the username field carries text, copied from the request; the other fields
                // are sent empty.
                if (i == 0 && query.getUsername() != null) f.addText(query.getUsername());
                fields.add(f);
            }
            session.sendResult(packet, fields);
            return;
        }
        if (!InfoQuery.SET.equals(packet.getType())) {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "IQ request types are set or get");
            return;
        }
        // A set on a session that is already logged in is refused, so a session is bound to a user
        // at most once.
        if (session.authenticated()) {
            session.sendError(packet, PacketError.CANCEL, "not-allowed", "already logged in");
            return;
        }

        String uid = query.getUsername();
        String resource = query.getResource();
        String password = query.getField("password");
        String digest = query.getField("digest");
        // Empty strings count as missing. When both password and digest are present, the password
        // is used.
        if (uid == null || uid.length() == 0 || resource == null || resource.length() == 0
                || (password == null && digest == null)) {
            session.sendError(packet, PacketError.MODIFY, "not-acceptable", "username, resource and password or digest are required");
            return;
        }

        MonitorTransaction transaction = (tranFactory != null) ? tranFactory.startTransaction() : null;
        LocalUser u = null;
        try {
            if (password != null) {
                u = RealmManager.auth(uid, password);
            } else {
                String seed = session.getStream().getOutboundContext().getID();
                u = RealmManager.digestAuth(uid, NMS.getName(), digest, seed);
            }
        } catch (Exception e) {
            // Exceptions are only logged. A thrown error and a null user both end in
            // not-authorized.
            Log.info("[Auth] authentication of " + uid + " failed: " + e);
        }
        if (u == null) {
            session.sendError(packet, PacketError.AUTH, "not-authorized", null, transaction);
            return;
        }

        JID jid;
        try {
            // Node and domain come from the realm user rather than from the requested username;
            // only the resource comes from the request. A resource that JID rejects gives
            // jid-malformed.
            jid = new JID(u.getJID().getNode(), u.getJID().getDomain(), resource);
        } catch (IllegalArgumentException e) {
            session.sendError(packet, PacketError.MODIFY, "jid-malformed", "bad resource", transaction);
            return;
        }
        // The session receives its user and full JID before it is added to the user's sessions.
        session.setUser(u);
        session.setJID(jid);
        u.addSession(session);
        session.setSASLAuthenticating(false);
        Log.info("[Auth] " + jid + " logged in");
        // The result is addressed to the new full JID and carries the transaction, which ends with
        // the reply.
        session.sendResult(packet, null, null, jid, transaction, null);
    }
}
