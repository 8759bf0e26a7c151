package com.meltatra.im.server;

import com.sun.im.provider.ArchiveProvider;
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
        try {
            if (message == null) message = new XMPPMessage(session.getDataFactory(), (Message) packet);
        } catch (Exception e) {
            Log.error("[Archive] cannot read message: " + e);
            return;
        }
        boolean groupchat = Message.GROUPCHAT.equals(packet.getType());
        for (Iterator i = getArchiveProvider()._providers.iterator(); i.hasNext();) {
            try {
                if (groupchat) {
                    ((ArchiveProvider) i.next()).onConferenceMessage(packet.getTo().toBareJID().toString(), message);
                } else {
                    ((ArchiveProvider) i.next()).onMessage(message);
                }
            } catch (Exception e) {
                Log.error("[Archive] archiving failed: " + e);
            }
        }
    }
}
