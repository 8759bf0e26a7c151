/*
 * Opens XMPP sessions for users and registers new accounts in-band with jabber:iq:register. Each
 * call builds its own XMPPSession from the application info and proxy last given to the setters,
 * so both setters must be called before getSession or register for their values to be used.
 * getSession logs in and hands back the session. register opens a stream, asks the server for its
 * form and collects the field names. It then either redirects the listener to an out-of-band URL
 * or has the listener fill the fields and sends them, reporting every outcome to the listener.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.SecureRegistrationListener;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

/**
 * Makes users' sessions over XMPP, and registers new users in-band (jabber:iq:register).
 */
public class XMPPSessionProvider implements CollaborationSessionProvider {

    /**
     * Used to ask for the form, to pick which of its children are fields, and to wrap the
     * submitted values.
     */
    static final String NS_REGISTER = "jabber:iq:register";

    protected ApplicationInfo _info;
    protected Proxy _proxy;

    public void setApplicationInfo(ApplicationInfo info) {
        _info = info;
    }

    public void setProxy(Proxy proxy) {
        _proxy = proxy;
    }

    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException {
        // Unlike register, no registration listener is passed to the session.
        XMPPSession s = new XMPPSession(serviceUrl, false, _info, null, _proxy);
        try {
            s.login(loginName, password, listener);
        } catch (CollaborationException e) {
            // A failed login still releases the session before the exception reaches the caller,
            // so no half-open session is left behind.
            s.logout();
            throw e;
        }
        return s;
    }

    /**
     * Asks the server for its registration fields, lets the listener fill them in and sends
     * them. The outcome goes to the listener; only a failure to talk to the server throws.
     */
    public void register(String serviceUrl, SecureRegistrationListener listener) throws CollaborationException {
        XMPPSession s = new XMPPSession(serviceUrl, false, _info, listener, _proxy);
        String server = null;
        try {
            s.openStream(s._host);
            server = s._domain;
            Packet form = s.get(null, NS_REGISTER);
            // An error answer to the form request is reported to the listener instead of being
            // thrown.
            if (Packet.ERROR.equals(form.getType())) {
                failed(listener, form, server);
                return;
            }
            StreamElement q = form.getFirstElement("query", NS_REGISTER);
            StreamElement oob = q.getFirstElement("x", "jabber:x:oob");
            Map fields = new LinkedHashMap();
            for (Iterator i = q.listElements().iterator(); i.hasNext();) {
                StreamElement f = (StreamElement) i.next();
                // Values start as null, and the LinkedHashMap keeps the server's order. A repeated
                // field name is kept only once.
                if (f.getNamespaceURI().equals(NS_REGISTER) && !f.getLocalName().equals("instructions")
                        && !f.getLocalName().equals("registered")) {
                    fields.put(f.getLocalName(), null);
                }
            }
            // A form with no fields but an oob URL, for example only instructions plus x/url,
            // sends the user to that page instead.
            if (fields.isEmpty() && oob != null && oob.getFirstElement("url") != null) {
                listener.redirected(new URL(oob.getFirstElement("url").normalizeTrimText()), server);
                return;
            }
            // False from the listener cancels the registration quietly; the finally block still
            // logs out.
            if (!listener.fillRegistrationInformation(fields, server)) return;
            Packet set = s.iq(InfoQuery.SET, null);
            StreamElement values = s.element(set, "query", NS_REGISTER);
            for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                // Fields the listener left null are not sent at all.
                if (e.getValue() != null) s.element(values, (String) e.getKey(), null).addText(e.getValue().toString());
            }
            Packet answer = s.query(set);
            if (Packet.ERROR.equals(answer.getType())) failed(listener, answer, server);
            else listener.registered(server);
        } catch (StreamException | MalformedURLException e) {
            // A malformed oob URL ends up here as well; only the message of the cause is kept.
            throw new CollaborationException("registration failed: " + e.getMessage());
        } finally {
            // Runs on every path, including the early returns.
            s.logout();
        }
    }

    /** Reports an error answer with the listener's names of its condition. */
    private static void failed(SecureRegistrationListener listener, Packet answer, String server) {
        // The condition is split at the first ": " found past index 0. For example, "conflict:
        // Username taken" becomes "already_registered" with the text "Username taken". Without a
        // ": " the text stays null, and a condition such as "not-acceptable" becomes
        // "not_acceptable".
        String condition = XMPPSession.condition(answer);
        String text = null;
        int colon = condition.indexOf(": ");
        if (colon > 0) {
            text = condition.substring(colon + 2);
            condition = condition.substring(0, colon);
        }
        if (condition.equals("conflict")) condition = "already_registered";
        else if (condition.equals("not-allowed")) condition = "service_unavailable";
        listener.registrationFailed(condition.replace('-', '_'), text, server);
    }
}
