/*
 * Handles server responses during SASL login. It forwards each packet to the client with its id
 * restored, and it throws AccessControlException on a SASL abort or failure, or on a resource-bind
 * query whose type is not result. Unlike the parent, success comes only from the response's
 * authDone flag, not from tracked auth query ids.
 */
package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayUtil;

import java.security.AccessControlException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.sasl.SASLPacket;

public class SaslAuthHandler extends SimpleAuthHandler {
    public boolean handleResponse(ServerResponse response,
        ContentHandler contentHandler, ErrorHandler errorHandler)
        throws AccessControlException {
        Packet payload = response.getPayload();
        String id = payload.getID();
        if (null != id) {
            // The id is restored before the packet is rendered, so the client sees the restored
            // id.
            payload.setID(GatewayUtil.unfudgeId(id));
        }
        // Content is appended before the failure checks, so the failure packet still reaches the
        // client when the exception is thrown.
        contentHandler.appendContent(response.getBareString());
        if(payload instanceof SASLPacket) {
            SASLPacket sp = (SASLPacket) payload;
            if(sp.getAction().equals(SASLPacket.ABORT) ||
                sp.getAction().equals(SASLPacket.FAILURE)) {
                throw new AccessControlException("SASLPacket returned failure");
            }
        }

        if(payload instanceof InfoQuery) {
            InfoQuery query = (InfoQuery) payload;
            if(null != query.getExtension("urn:ietf:params:xml:ns:xmpp-bind") &&
                !InfoQuery.RESULT.equals(query.getType())) {
                throw new AccessControlException("BindQuery returned failure");
            }
        }

        // true only once the response is marked auth done.
        return response.isAuthDone();
    }
}
