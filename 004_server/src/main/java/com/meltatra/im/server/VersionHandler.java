/*
 * Answers software-version queries. A query addressed to a bare domain, with no node part, gets an
 * immediate result with a fixed name, version "6" and a description of the host OS and JVM. A
 * query addressed to a user is forwarded to that user if the user exists. An unknown user gets an
 * item-not-found error and a realm lookup failure an internal-server-error, both of type cancel.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.x.info.VersionQuery;

/**
 * * Partially support iq:version XEP-0092
 * 
 */
public class VersionHandler extends AbstractHandler {
	
public static String NAMESPACE = "jabber:iq:version";
/**
 * Built once at class load from system properties, for example "Linux 5.4 amd64 / JVM 17.0.2"; a
 * missing property shows up as the text "null".
 */
public static String _os = new StringBuffer().append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" ").append(System.getProperty("os.arch")).append(" / JVM ").append(System.getProperty("java.vm.version")).toString();

    /** Creates a new instance of VersionHandler */
    public VersionHandler() {
    }
    
            
    public void process(StreamEndPoint session, Packet packet) {
        String errorText = null;
        PacketError.Type errorType = null;
        
        Log.debug("[Version] new packet received");
        
            // Packets that fail the session's validation are dropped without any reply.
            if(!session.validate(packet))
                return;
        
        JID to = packet.getTo();
        
        // An absent or empty node means the query targets the server itself rather than a user
        // account.
        if(to.getNode() == null || to.getNode().length() == 0) {            
            StreamDataFactory sdf = session.getDataFactory();
            VersionQuery responseQuery = (VersionQuery) sdf.createElementNode(new NSI("query","jabber:iq:version"), null);
            responseQuery.setName("Hermod");
            responseQuery.setVersion("6");
            responseQuery.setOS(_os);
            session.sendResult(packet, responseQuery);
        }
        else {
            try {
                // The lookup uses the bare JID, so any resource part of the address plays no role
                // in finding the user.
                BaseUser u = getUser(packet.getTo().toBareJID());
                if(u != null) {
                    super.deliver(session, packet, u);
                }
                else {
                    // destination not found
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", to.toString() + " not found");
                }
            }
            catch(RealmException re) {
                Log.printStackTrace(re);
                session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
            }
        }
    }
}
