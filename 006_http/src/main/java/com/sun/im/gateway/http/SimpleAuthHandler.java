package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;
import com.sun.im.gateway.http.util.GatewayUtil;

import java.security.AccessControlException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.w3c.dom.Element;

/**
* Simple implementation of <code>AuthHandler</code>.
*/
public class SimpleAuthHandler implements AuthHandler {

    /** The <code>HTTPBindSession</code> whose connection to the client
     * is to be authenticated.
     */
    protected HTTPBindSession session;

    /**
     * {@method handleRequest} passes all packet handling request to
     * <code>HTTPBindSession</code>
     */
    public boolean handleRequest(
        Element request, ContentHandler contentHandler,
        ErrorHandler errorHandler)
        throws AccessControlException, RequestProcessException {
        // setSession must be called before this. The method never returns true: it returns false
        // or throws.
        boolean process = session.processInputRequest(request,
            errorHandler, true, true);
        if (!process) {
            throw new RequestProcessException("processInputRequest returned false");
        }
        return false;
    }

    /**
     * This method returns response from the server [with in a http response]
     * to the polling client and tracks the result of pending authentication
     * queries.
     */
    public boolean handleResponse(ServerResponse response,
        ContentHandler contentHandler, ErrorHandler errorHandler)
        throws AccessControlException {
        // all HTTP responses are handled here
        Packet payload = response.getPayload();
        // The payload must be non-null. The id kept here is the value before unfudging, and that
        // value is what isAuthIQId and removeAuthIQId receive.
        String id = payload.getID();
        if (null != id) {
            payload.setID(GatewayUtil.unfudgeId(id));
        }
        // Every response is passed to the client, including one that then ends authentication with
        // an exception.
        contentHandler.appendContent(response.getBareString());
        if(payload instanceof InfoQuery) {
            InfoQuery query = (InfoQuery) payload;
            if (GatewayLog.isDebugOn()) {
                GatewayLog.debug("handleResponse [ " + id + "] " +
                    session.isAuthIQId(id) + " , isdone : " + response.isAuthDone());
            }
            // Only IQs whose ids are tracked as auth queries affect the authentication state.
            if (!session.isAuthIQId(id)) {
                // no specific action required
                return false;
            }
            // The id is removed so that a repeated response is not counted again.
            session.removeAuthIQId(id);
        } else {
            // not an InfoQuery, no specific action required
            return false;
        }
        // A tracked auth IQ fails unless response.getType() equals InfoQuery.RESULT.
        if (!InfoQuery.RESULT.equals(response.getType())) {
            throw new AccessControlException("InfoQueryResult returned failure");
        }
        // Returns true only when the response is marked as auth done.
        return response.isAuthDone();
    }

    /**
     * sets the session for this authhandler to process
     */
    public void setSession(HTTPBindSession session) {
        this.session = session;
    }
}
