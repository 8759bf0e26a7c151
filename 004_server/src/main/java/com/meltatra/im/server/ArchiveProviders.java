package com.meltatra.im.server;

import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.service.xmpp.XMPPMessage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;

/**
 * The message archives: the ArchiveProvider classes named, comma separated, by
 * iim_server.msg_archive.provider, each made once and opened.
 */
public class ArchiveProviders {

    static final String PROVIDERS = "iim_server.msg_archive.provider";

    private static ArchiveProviders _instance;

    private List _providers = new LinkedList();

    private ArchiveProviders() {
        String names = ServerConfig.getServerConfig().getSetting(PROVIDERS, "");
        for (StringTokenizer st = new StringTokenizer(names, ", "); st.hasMoreTokens();) {
            String name = st.nextToken();
            try {
                ArchiveProvider p = (ArchiveProvider) Class.forName(name).newInstance();
                p.open();
                _providers.add(p);
                Log.info("[Archive] loaded " + name);
            } catch (Exception e) {
                Log.error("[Archive] cannot load " + name + ": " + e);
            }
        }
    }

    public static synchronized ArchiveProviders getArchiveProvider() {
        if (_instance == null) _instance = new ArchiveProviders();
        return _instance;
    }

    public boolean enabled() {
        return !_providers.isEmpty();
    }

    /**
     * Hands a delivered message to every archive, a groupchat message as a message of its room;
     * message is the packet read as a message, or null to read it here.
     */
    public static void archiveMessage(StreamEndPoint session, Packet packet, XMPPMessage message) {
        archiveMessage(session, packet, message, Message.GROUPCHAT.equals(packet.getType()) ? "conference" : "message",
                packet.getTo().toBareJID().toString(), null);
    }

    /**
     * Hands a message to every archive as the event given: message (read by the users of the
     * list readers, or, without one, by its recipients), conference (a message to the room at
     * address), invite (an invitation to the room at address) or news (a message of the news
     * channel at address, for the archives of news only).
     */
    static void archiveMessage(StreamEndPoint session, Packet packet, XMPPMessage message, String event,
            String address, List readers) {
        try {
            if (message == null) message = new XMPPMessage(session.getDataFactory(), (Message) packet);
        } catch (Exception e) {
            Log.error("[Archive] cannot read message: " + e);
            return;
        }
        for (Iterator i = getArchiveProvider()._providers.iterator(); i.hasNext();) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            NewsArchiveProvider n = (p instanceof NewsArchiveProvider) ? (NewsArchiveProvider) p : null;
            try {
                switch (event) {
                    case "conference": p.onConferenceMessage(address, message); break;
                    case "invite": p.onInvite(address, message); break;
                    case "news": if (n != null) n.onNewsMessage(address, message); break;
                    default: if (readers != null) p.onMessage(readers, message); else p.onMessage(message);
                }
            } catch (Exception e) {
                Log.error("[Archive] archiving failed: " + e);
            }
        }
    }

    /**
     * Hands an event of the user uid to every archive: setup, join, leave and close of the room
     * at address, login and logout (address null), and subscribe and unsubscribe to the news
     * channel at address, for the archives of news only.
     */
    static void archiveEvent(String event, String address, String uid) {
        for (Iterator i = getArchiveProvider()._providers.iterator(); i.hasNext();) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            NewsArchiveProvider n = (p instanceof NewsArchiveProvider) ? (NewsArchiveProvider) p : null;
            try {
                switch (event) {
                    case "setup": p.onSetup(address, uid); break;
                    case "join": p.onJoin(address, uid); break;
                    case "leave": p.onLeave(address, uid); break;
                    case "close": p.onClose(address, uid); break;
                    case "login": p.onLogin(uid); break;
                    case "logout": p.onLogout(uid); break;
                    case "subscribe": if (n != null) n.onSubscribe(address, uid); break;
                    case "unsubscribe": if (n != null) n.onUnsubscribe(address, uid); break;
                }
            } catch (Exception e) {
                Log.error("[Archive] archiving failed: " + e);
            }
        }
    }
}
