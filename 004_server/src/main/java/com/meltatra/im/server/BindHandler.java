package com.meltatra.im.server;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.x.core.BindQuery;
import java.util.UUID;

/*
 * Handles resource binding (<bind/>) requests from client sessions.
 */
public class BindHandler 
    extends AbstractHandler
{
    /**
     * Only a SET request binds a resource. A GET is answered with bad-request, and any other
     * type gets no reply at all.
     */
    public void process(StreamEndPoint endPoint, Packet packet) {
        ClientSession session = (ClientSession)endPoint;
        String errorText = null;
	String errorCondition = "forbidden";

	Log.debug("[Bind] new packet");
        //get data factory of session
        StreamDataFactory sdf = session.getDataFactory();
    
        // Expects the packet to carry at least one bind child. Only the first one is read.
        BindQuery bq = (BindQuery)packet.listExtensions("urn:ietf:params:xml:ns:xmpp-bind").get(0);
        
	if (packet.getType().equals(InfoQuery.SET)) {
	    // An unauthenticated session gets an AUTH error with "unexpected-request", and its user
	    // and JID are left unchanged.
	    if (!session.authenticated()) {
		Log.debug("[Bind] not yet authenticated");
		errorText = "Not yet authenticated.  No bind allowed.";
		errorCondition = "unexpected-request";
	    
		//send an error iq packet to client
		session.sendError(packet,
				  PacketError.AUTH,
				  errorCondition,  
				  errorText);


	    } else {
		BaseUser u = session.getUser();
		Log.debug("[Bind] setting resource");

		String newRes = bq.getResource();
		if (newRes == null || newRes.length() == 0) {
		    newRes = UUID.randomUUID().toString();
		}
		
		Log.debug("[Bind] new resource "+newRes);
				
		// The full JID is the bare user JID plus the requested resource. For example, "user@host"
		// and "home" give "user@host/home".
		JID newJID = new JID(u.getJID() + "/" +newRes);		
		session.setJID(newJID);
		
		//add session here
		session.getUser().addSession(session);
			
		//send result iq
		//create a query node
		BindQuery qn = (BindQuery)sdf.createElementNode(BindQuery.NAME, BindQuery.class);
		qn.add(sdf.createElementNode(new NSI("jid", BindQuery.NAME.getNamespaceURI())));
		qn.getFirstElement("jid").addText(newJID.toString());
		session.sendResult(packet,qn);			
	    }

	    
	} else if (packet.getType().equals(InfoQuery.GET)) {
	    Log.debug("[Bind] get unsupported");
	    session.sendError(packet, PacketError.CANCEL, "bad-request", "bind requests are of type set");
	}
    }
}
