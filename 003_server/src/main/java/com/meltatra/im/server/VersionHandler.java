package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.x.info.VersionQuery;

/**
 * This class responds to software version requests (jabber:iq:version)
 */
public class VersionHandler extends AbstractHandler {
    public static final String NAMESPACE = "jabber:iq:version";
    /**
     * Built once at class load from JVM system properties and reported as the OS field of every
     * server reply.
     */
    public static final String _os = System.getProperty("os.name")+ " " +
                                     System.getProperty("os.version")+ " " +
                                     System.getProperty("os.arch")+" --- "+
                                     System.getProperty("java.vm.name") +" " +
                                     System.getProperty("java.runtime.version");
    public static String _serverName = "Java(TM) System Instant Messaging";
    public static String _serverVersion = "7.2";
    
    static {
        // Configured values override the defaults once, at class load; later configuration reloads
        // are not seen here.
        ServerConfig sc = ServerConfig.getServerConfig();
        _serverName = sc.getSetting("iim_server.name", _serverName);
        _serverVersion = sc.getSetting("iim_server.version", _serverVersion);
    }
    
    public VersionHandler() {
    }
    
    /**
     * Entry point.
     * If the version request has a To address
     * that has a userportion, then forward the
     * request to that user.
     * Otherwise assume an info about this server.
     */
    public void process(StreamEndPoint session, Packet packet) {
        String errorText = null;
        PacketError.Type errorType = null;
        
        // If the packet has not been validated, then exit.
        if (!session.validate(packet)) {
            return;
        }

        JID to = packet.getTo();
        
        // A null or empty node means the request is for this server; the reply is sent from the
        // server JID to the session JID.
        if (to.getNode()==null || to.getNode().length()==0) {
            // Send info about this server
            StreamDataFactory sdf = session.getDataFactory();
            VersionQuery responseQuery = 
                    (VersionQuery) sdf.createElementNode(new NSI("query", NAMESPACE), null);
            responseQuery.setName(_serverName);
            responseQuery.setVersion(_serverVersion);
            responseQuery.setOS(_os);
            session.sendResult(packet, responseQuery, NMS.getJID(), session.getJID());
        } else {
            // Send info for the useraccount
            try {
                // Looked up by bare JID, so any resource is ignored. A known user receives the
                // request to answer it; an unknown one gets item-not-found.
                BaseUser u = getUser(packet.getTo().toBareJID());
                if (u != null) {
                    super.deliver(session, packet, u);
                } else {
                    session.sendError(packet, PacketError.CANCEL, "item-not-found",
                        to.toString() + " not found");
                }
            } catch (RealmException re) {
                Log.printStackTrace(re);
                session.sendError(packet, PacketError.CANCEL, 
                            "internal-server-error", re.getMessage());
            }                
        }
    }
}
