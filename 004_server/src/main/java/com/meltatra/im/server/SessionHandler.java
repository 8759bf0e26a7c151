/*
 * Answers the XMPP session-establishment IQ: a SET from an authenticated client gets an empty
 * result, and a GET gets a bad-request error.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.x.core.SessionQuery;

public class SessionHandler extends AbstractHandler {
	@SuppressWarnings("unchecked")
    public void process (StreamEndPoint sep, Packet packet) {
		ClientSession session = (ClientSession)sep;
		// Unauthenticated sessions get no reply at all.
		if (!session.authenticated())
		    return;
		String errorText = null;
		String errorCondition = "forbidden";

		Log.debug("[SessHandler] new packet");
		session.getDataFactory();
		// The packet must carry a session extension, or get(0) throws.
		SessionQuery sq = (SessionQuery)packet.listExtensions("urn:ietf:params:xml:ns:xmpp-session").get(0);

		if (packet.getType().equals (InfoQuery.SET)) {
			 Log.debug("[SessHandler] sending response");
			 session.sendResult(packet);
		} else if (packet.getType().equals (InfoQuery.GET)) {
			Log.debug("[Bind] get unsupported");
			session.sendError(packet, PacketError.CANCEL, "bad-request", "session requests are of type set");
		} 
	}
}
