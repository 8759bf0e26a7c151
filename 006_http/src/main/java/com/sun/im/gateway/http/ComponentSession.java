package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;
import com.sun.im.service.util.HostPort;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.io.src.SocketStreamSource;
import org.jabberstudio.jso.util.DigestHash;

/**
 * The gateway's link to one XMPP server (hostInfo "host:port"), as the external component
 * componentid with its shared secret (jabber:component:accept, XEP-0114). It carries the
 * packets of the clients of every HTTP session, each marked with the session's id (the
 * authSessionId attribute), and hands the server's packets for a session to the packet handler.
 * A thread of its own connects it, and connects it again when the link drops, until terminate().
 */
public class ComponentSession implements PacketListener {

    static final int DEFAULT_PORT = 5222;
    static final long RETRY_TIME = 5000;

    private static PacketHandler packetHandler;

    private String hostInfo;
    private String componentid;
    private String password;
    private volatile Stream stream;
    private volatile boolean connected = false;
    private volatile boolean terminated = false;

    protected ComponentSession(String hostInfo, String componentid, String password) {
        HostPort hp = new HostPort(hostInfo, DEFAULT_PORT);
        this.hostInfo = hp.getHostName() + ":" + hp.getPort();
        this.componentid = componentid;
        this.password = password;
        startConnectionThread();
    }

    static void setPacketHandler(PacketHandler handler) {
        packetHandler = handler;
    }

    protected void startConnectionThread() {
        Thread t = new Thread("httpbind component " + componentid + "@" + hostInfo) {
            public void run() {
                while (!terminated) {
                    try {
                        connect();
                        while (!terminated && stream.getInboundStatus().isConnected()) {
                            stream.process();
                        }
                        if (!terminated) {
                            GatewayLog.warning(connected ? "Component link to " + hostInfo + " lost"
                                : hostInfo + " refused the component " + componentid);
                        }
                    } catch (Exception e) {
                        GatewayLog.warning("Component link to " + hostInfo + ": " + e);
                    }
                    connected = false;
                    if (stream != null) stream.drop();
                    try {
                        if (!terminated) Thread.sleep(RETRY_TIME);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Opens the component stream and sends the handshake, the SHA-1 of the server's stream id
     * and the secret; the server's empty handshake then marks the link connected.
     */
    private void connect() throws IOException, StreamException {
        HostPort hp = new HostPort(hostInfo, DEFAULT_PORT);
        Socket socket = new Socket(hp.getHostName(), hp.getPort());
        Stream s = JSOImplementation.getInstance().createStream("jabber:component:accept");
        s.getOutboundContext().setTo(new JID(componentid));
        s.addPacketListener(this);
        stream = s;
        // reads wait up to a second for input, so that process() does not spin
        s.connect(new SocketStreamSource(socket) {
            public int read(ByteBuffer dst, long waitMillis) throws IOException {
                return super.read(dst, Math.max(waitMillis, 1000));
            }
        });
        s.open();
        Packet handshake = s.getDataFactory().createPacketNode(new NSI("handshake", null));
        handshake.addText(DigestHash.SHA1.hash(s.getInboundContext().getID() + password));
        s.send(handshake);
    }

    public void packetTransferred(PacketEvent event) {
        if (event.getType() != PacketEvent.RECEIVED) return;
        Packet packet = event.getData();
        if ("handshake".equals(packet.getLocalName())) {
            connected = true;
            GatewayLog.info("Connected to " + hostInfo + " as " + componentid);
            return;
        }
        String sid = packet.getAttributeValue(ManagerConstants.AUTHENTICATION_SESSION_ID_ATTRIBUTE);
        if (sid == null || packetHandler == null) {
            if (GatewayLog.isDebugOn()) GatewayLog.debug("Not for a client: " + packet);
            // a request to the gateway itself, which has nothing of its own to offer, is refused
            if (InfoQuery.GET.equals(packet.getType()) || InfoQuery.SET.equals(packet.getType())) {
                Packet error = (Packet) packet.copy();
                error.setFrom(packet.getTo());
                error.setTo(packet.getFrom());
                error.setType(Packet.ERROR);
                error.add(stream.getDataFactory().createPacketError(PacketError.CANCEL, "service-unavailable"));
                send(error);
            }
            return;
        }
        packet.setAttributeValue(ManagerConstants.AUTHENTICATION_SESSION_ID_ATTRIBUTE, null);
        packetHandler.handleServerPacket(event, sid);
    }

    /**
     * Sends an element to the server; false when the link is down.
     */
    public boolean send(StreamElement element) {
        Stream s = stream;
        if (!isConnected() || s == null) return false;
        try {
            s.send(element);
            return true;
        } catch (StreamException e) {
            GatewayLog.warning("Cannot send to " + hostInfo + ": " + e);
            return false;
        }
    }

    /**
     * The id of the server's stream, which a client's digest login is computed with.
     */
    public String getStreamId() {
        Stream s = stream;
        return (s == null) ? null : s.getInboundContext().getID();
    }

    public String getHostInfo() {
        return hostInfo;
    }

    public String getComponentid() {
        return componentid;
    }

    public String getPassword() {
        return password;
    }

    public boolean isConnected() {
        return connected && !terminated;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void terminate() {
        terminated = true;
        connected = false;
        Stream s = stream;
        if (s != null) s.drop();
    }

    public String toString() {
        return "ComponentSession[" + componentid + "@" + hostInfo + "]";
    }
}
