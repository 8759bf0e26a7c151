/*
 * Holds one server result bound for the polling client: an httpbind body type and optional
 * condition wrapping an optional XMPP packet. It also carries flags the auth handlers read:
 * authDone, authId and streamError. The length of the packet's string form is recorded when the
 * packet is set. toString builds the full body element, while getBareString gives the packet
 * alone.
 */
package com.sun.im.gateway.http;

import org.jabberstudio.jso.Packet;

public class ServerResponse {

    public static final String RESULT_TYPE = "result";
    public static final String ERROR_TYPE = "error";
    public static final String TERMINATE_TYPE = "terminate";

    public static final String REMOTE_CONNECTION_FAILED_CONDITION=
        "remote-connection-failed";

    public static final String REMOTE_STREAM_ERROR_CONDITION=
        "remote-stream-error";

    /**
     * Stays "result" when the constructor is given a null type.
     */
    private String type = RESULT_TYPE; // default
    private String condition;
    private Packet packet;
    private boolean authDone = false;
    private String authId = null;
    private boolean streamError = false;
    private int barePacketSize = 0;

    public ServerResponse(String type, String condition, Packet payLoad) {
        if (type != null) {
            setType(type);
        }
        // The payload is set before the condition; a null payload keeps barePacketSize at 0.
        setPayLoad(payLoad);
        setCondition(condition);
    }

    public ServerResponse(String type, String condition) {
        this(type, condition, null);
    }

    public String getType() {
        return type;
    }

    public void setType(String s) {
        type = s;
    }

    public void setCondition(String cond) {
        condition = cond;
    }

    public String getCondition() {
        return condition;
    }

    public Packet getPayload() {
        return packet;
    }

    public void setPayLoad(Packet payload) {
        // The overridable processPacket hook runs first, so the stored packet and its size reflect
        // any change a subclass makes.
        packet = processPacket(payload);
        if (null != packet) {
            String rep = packet.toString();
            // Counts characters of the packet's string form, not encoded bytes.
            setBarePacketSize(rep.length());
            rep = null;
        }
    }

    protected Packet processPacket(Packet payLoad) {
        // overridable method over here
        return payLoad;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("<body type='").append(getType()).append("'");
        if (getCondition() != null) {
            buf.append(" condition='").append(getCondition()).append("'");
        }
        buf.append(" xmlns='http://jabber.org/protocol/httpbind'>");
        if (packet != null) {
            buf.append("\n").append(getBareString());
        }
        buf.append("</body>");
        return buf.toString();
    }

    public String getBareString() {
        // Needs a packet; toString calls it only when one is present.
        return packet.toString();
    }

    public void setAuthDone(boolean authDone) {
        this.authDone = authDone;
    }

    public boolean isAuthDone() {
        return authDone;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public void setStreamError(boolean streamError) {
        this.streamError = streamError;
    }

    public boolean isStreamError() {
        return streamError;
    }

    public int getBarePacketSize() {
        return barePacketSize;
    }

    private void setBarePacketSize(int barePacketSize) {
        this.barePacketSize = barePacketSize;
    }
}
