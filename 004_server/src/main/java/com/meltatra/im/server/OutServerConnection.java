/*
 * Runs one outbound server-to-server stream. It connects on a worker thread, proves its identity
 * with a dialback db:result, and once the remote side answers valid it sends the packets queued
 * while it waited. sendNow is the gate: until dialback completes, outgoing packets go into a
 * bounded pending list, and adding to that list is also what starts or restarts a connection
 * attempt. Packets received on this stream are dialback answers, db:verify replies forwarded to
 * another waiting stream, STARTTLS replies, or ordinary stanzas routed to local users or to the
 * client dispatcher. A disconnect resets the dialback and start state, and with keepalive a
 * background thread keeps retrying every three seconds.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackUtilities;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.tls.StartTLSPacket;
import org.jabberstudio.jso.util.DigestHash;
import com.sun.im.service.util.StringUtility;

class OutServerConnection extends OutConnection implements Runnable,
        StreamStatusListener, PacketListener, EndPointListener,
        StreamFeaturesListener {

    /**
     * Upper bound on queued packets. Once the list holds 60, further packets are not stored, but
     * addPendingPacket still decides whether to restart.
     */
    static final int MAX_PENDING_PACKETS = 60;

    /**
     * When true, a transition to DISCONNECTED launches a SleepAndRetryRunnable thread that
     * reconnects.
     */
    boolean keepalive;

    S2SSession s2s;

    /**
     * Claimed under this object's lock in startInternal so that only one connect attempt runs at a
     * time. It is cleared when a dialback answer arrives, on disconnect, when a start attempt
     * throws, and when the setup timeout has passed in addPendingPacket.
     */
    private boolean _starting = false;

    /**
     * Copies of packets waiting for dialback, guarded by this object's monitor.
     * deliverPendingPackets swaps the list for a fresh one instead of clearing it, so the packets
     * can be sent outside the lock.
     */
    private LinkedList _pendingPackets = new LinkedList();

    /**
     * A single instance is reused; each start() call queues it on the worker.
     */
    private StartRunnable _startRunnable = new StartRunnable();

    // for logging/debugging purposes
    String _peerID;

    /**
     * Receives incoming stanzas that are not addressed to a local user, together with the sender's
     * endpoint.
     */
    private ClientPacketDispatcher packetDispatcher;

    /**
     * The db:result sent on this stream. doDialbackCheck compares incoming db:verify requests
     * against it, and disconnected() clears it.
     */
    private DialbackResult _initialDialbackResult;

    /**
     * The Presence class that probe needs; it is loaded on first use and then reused.
     */
    static Class presenceClass;

    protected OutServerConnection(S2SSession session, String host,
            String domain, boolean usessl, boolean requiressl, boolean keepalive) {
        super(host, domain, usessl);

        // The dispatcher comes from the running NMS instance. The peer ID copied below only
        // prefixes log lines.
        this.packetDispatcher = NMS.get().getClientPacketDispatcher();

        this.keepalive = keepalive;
        this.s2s = session;
        _peerID = s2s.getPeerID();
        if (Log.dbgon())
            Log.debug("OutServerConnection[" + _peerID + "] Creating, host="
                    + host + " domain=" + domain);
    }

    S2SSession getParent() {
        return s2s;
    }

    /**
     * Connection work runs on the worker thread, not the caller's. StartRunnable calls
     * startInternal, which ignores the request if an attempt is already under way.
     */
    void start() {
        getWorker().addRunnable(_startRunnable);
    }

    /**
     * Only cluster peers get the extra "cluster" namespace declared on the outbound stream
     * context.
     */
    void setStreamNamespaces(StreamContext outCtx) {
        if (s2s instanceof PeerServer) {
            outCtx.addNamespace("cluster", "sun:xmpp:server:cluster");
        }
    }

    /**
     * Received packets are dispatched by kind; sent packets are only logged. The order of checks
     * matters: errors return first, then dialback result and db:verify (both return), and only
     * then STARTTLS and ordinary stanzas.
     */
    public void packetTransferred(PacketEvent event) {

        Packet packet = event.getData();

        // Log received or sent Packet
        if (event.getType().equals(PacketEvent.RECEIVED)) {
            if (Log.xferon()) {
                Log.xfer("[" + _peerID + "] Received: "
                        + StreamEndPoint.getIBBDataCleanedPacket(packet));
            }

            Packet.Type type = packet.getType();

            // Error packets are logged at debug level and otherwise ignored.
            if (type == Packet.ERROR) {
                // Process the error sent by the server
                if (Log.dbgon())
                    Log.debug("OutServerConnection[" + _peerID + "]"
                            + " This is an error packet");

                return;
            }

            // A typed db:result is the remote server's answer to initiateDialback. An untyped one
            // would be a new dialback request, which this outbound stream does not accept.
            if (packet instanceof DialbackResult) {

                if (type != null) {
                    if (type.equals(DialbackResult.VALID)) {
                        // The flag that sendNow checks is set before the queue is flushed, so the
                        // flushed packets are sent directly instead of being queued again.
                        dialbackComplete = true;
                        Log.info("OutServerConnection[" + _peerID
                                + "] odb_state=3 Dialback successful");

                        deliverPendingPackets();
                    } else {
                        Log.warning("OutServerConnection[" +

                                _peerID + "]" + " odb_state=4 Received an INVALID db:result packet.  Dropping");
                        // The close is deferred to the worker instead of running inside this
                        // listener callback.
                        getWorker().addRunnable(new Runnable() {
                            public void run() {
                                close();
                            }
                        });
                    }
                    // Cleared for both valid and invalid answers, so a later addPendingPacket can
                    // start a new attempt.
                    _starting = false; // with pending packets we need to
                                        // continue
                } else {
                    Log.warning("OutServerConnection[" +

                            _peerID + "]" + " Received an initiating dialback:result"
                            + " packet.  Dropping");
                }
                return;
            }

            // A typed db:verify is the answer to a verification requested for another stream. That
            // stream is looked up by the packet ID, and a copy of the answer is sent on it.
            if (packet instanceof DialbackVerify) {

                if (type != null) {

                    Stream dbStream = S2SPacketDispatcher
                            .getDialbackStream(packet.getID());
                    if (dbStream != null) {

                        try {
                            dbStream.send((Packet) packet.copy());
                        } catch (Exception e) {
                            Log.printStackTrace(e);
                        }

                    } else {
                        Log.warning("OutServerConnection[" +

                                _peerID + "]" + " Received an unregistered db:verify"
                                + " packet.  Dropping");
                    }
                } else {
                    Log.warning("OutServerConnection[" +

                            _peerID + "]" + " Received an initiating db:verify"
                            + " packet.  Dropping");
                }
                return;
            }

            // A STARTTLS proceed upgrades the stream; any other STARTTLS reply closes it.
            if (packet instanceof StartTLSPacket) {
                if (packet.getNSI().equals(StartTLSPacket.NAME_PROCEED)) {
                    starttls();
                } else {
                    close();
                }
            } else if (!(packet instanceof StreamFeatureset)) {
                // A stanza addressed to a user found to be local goes straight to that user.
                // Lookup errors are ignored, and the packet then falls through to the dispatcher.
                if (packet.getTo() != null) {
                    try {
                        BaseUser recipient = AbstractHandler.getUser(packet.getTo());
                        if (recipient instanceof LocalUser) {
                            recipient.send(packet);
                            return;
                        }
                    } catch (Exception ignore) {

                    }
                }
                // A sender endpoint is created only for a sender address with a node part and not
                // for unavailable presence. For example, unavailable presence from user@remote
                // gives create=false, so a departing user does not get a new endpoint.
                boolean create = packet.getFrom() != null && packet.getFrom().hasNode() && !Presence.UNAVAILABLE.equals(packet.getType());
                packetDispatcher.handle(s2s.getEndPoint(packet.getFrom(), create),packet);
            }
        } else {
            if (Log.xferon()) {
                Log.xfer("[" + _peerID + "] Sent: "
                        + StreamEndPoint.getIBBDataCleanedPacket(packet));
            }
        }
    }

    public void run() {
        if (Log.dbgon())
            Log.debug("OutServerConnection[" + _peerID + "] processing.");

        process();

        if (Log.dbgon())
            Log.debug("OutServerConnection[" + _peerID + "] processed.");

    }

    /**
     * Builds a presence probe from this server's local JID to jid and sends it through the normal
     * send path, so before dialback it is queued like any other packet.
     */
    void probe(JID jid) {
        Presence probe = (Presence) getDataFactory().createPacketNode(
                PresenceHandler.NAME,
                        presenceClass != null ? presenceClass
                                : (presenceClass = loadClass("org.jabberstudio.jso.Presence")));

        probe.setType(Presence.PROBE);
        probe.setFrom(s2s.getLocalJID());
        probe.setTo(jid);
        send(probe);
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Readiness and authentication both mean a VALID dialback answer has been received.
     */
    boolean isReady() {
        return dialbackComplete;
    }

    public boolean authenticated() {
        return dialbackComplete;
    }

    /**
     * Reached from sendNow whenever a packet could not go out. A copy is stored, not the caller's
     * packet.
     */
    synchronized void addPendingPacket(Packet packet) {

        // duplicate and store the packet
        if (_pendingPackets.size() < MAX_PENDING_PACKETS) {
            _pendingPackets.add(duplicate(packet));
        }

        long now = LazyDate.getTime();
        // A connection older than the setup timeout has its start attempt treated as abandoned, so
        // it can be started again. For example, createTime 1000, timeout 500 and now 1600 give 600
        // > 500, which clears _starting.
        if (now - createTime > InactivityDetector._setupTimeout) {
            Log.info("OutServerConnection[" + _peerID + "]"
                    + " setup timeout reached.");
            _starting = false;
        }

        // A restart needs retries allowed, no attempt in progress, and at least one queued packet.
        if (!_doNotRetry && !_starting && _pendingPackets.size() > 0) {
            start();
        } else {
            if (Log.dbgon())
                Log.debug("OutServerConnection[" + _peerID + "]"
                        + " not restarting starting=" + _starting
                        + " pending packets=" + _pendingPackets.size()
                        + " retry=" + !_doNotRetry);
        }
    }

    /**
     * Runs after a VALID db:result. The list is swapped under the lock and sent outside it, so
     * packets queued meanwhile land in the fresh list. After the flush, a PeerServer session is
     * announced to NMS as a new peer.
     */
    void deliverPendingPackets() {
        List l = null;
        synchronized (this) {
            l = _pendingPackets;
            _pendingPackets = new LinkedList();
        }
        Log.info("OutServerConnection[" + _peerID + "]"
                + " delivering pending packets n=" + l.size());
        Iterator i = l.iterator();
        while (i.hasNext()) {
            Packet packet = (Packet) i.next();
            send(packet);
        }

        if (s2s instanceof PeerServer) {
            NMS.get().newPeer((PeerServer)s2s);
        }
    }

    /**
     * Refuses to send directly before dialback. Any packet that was not sent, including one whose
     * send threw, is queued first, and only then is the StreamException rethrown.
     */
    boolean sendNow(Packet packet) throws StreamException {
        boolean sent = false;
        StreamException se = null;
        if (dialbackComplete) {
            try {
                sent = super.sendNow(packet);
            } catch (StreamException e) {
                se = e;
            }
        } else {
            Log.info("OutServerConnection[" + _peerID + "]"
                    + " dialback not complete - cannot send");
        }
        if (!sent)
            addPendingPacket(packet);

        if (se != null) {
            throw se;
        }

        return sent;
    }

    /**
     * Claims _starting under the lock, so a second caller returns at once. With _doNotRetry set,
     * the queued packets are discarded and nothing is connected.
     */
    private void startInternal() throws UnknownHostException, IOException,
            StreamException, InstantiationException, IllegalAccessException,
            InvocationTargetException {
        synchronized (this) {
            if (_starting) {
                if (Log.dbgon())
                    Log.debug("OutServerConnection[" + _peerID + "]"
                            + " Already starting: " + hp);
                return;
            }
            _starting = true;
        }

        if (_doNotRetry) {
            synchronized (this) {
                _pendingPackets.clear();
            }
            return;
        }

        if (Log.dbgon())
            Log.debug("OutServerConnection[" + _peerID + "]"
                    + " Creating stream to " + hp);
        // Only connects and opens the stream; dialback begins later, from streamNegotiated.
        connect();

        open();
    }

    /**
     * The key is built from the inbound stream ID in three steps: a dialback key is generated from
     * it, that key is SHA-1 hashed with the remote server password appended, and the hash is
     * passed through appendDomainToAddress with this server's ID. The stream ID is also stored on
     * the session as its outbound dialback ID.
     */
    private void initiateDialback() throws StreamException {
        String streamId = getStream().getInboundContext().getID();

        s2s.setOutDialbackID(streamId);

        if (Log.dbgon())
            Log.debug("OutServerConnection[" + _peerID
                    + "] odb_state=0 stream_id=" + streamId);
        /*
         * send out db:result with a key generated from the stream id
         */

        String key = DialbackUtilities.generateDialbackKey(streamId);
        key = DigestHash.SHA1.hash(key + s2s.remoteServerPassword);
        key = StringUtility.appendDomainToAddress(key, S2SSession.getServerID());

        _initialDialbackResult = (DialbackResult) getDataFactory()
                .createPacketNode(DialbackResult.NAME);
        _initialDialbackResult.setTo(s2s.getJID());
        _initialDialbackResult.setKey(key);
        _initialDialbackResult.setFrom(s2s.getLocalJID());

        // Registered before sending so that a db:verify arriving for this stream ID finds the
        // key.
        S2SPacketDispatcher.addDialbackRequest(streamId, _initialDialbackResult);
        getStream().send(_initialDialbackResult);

    }

    /**
     * Any failure to build or send the db:result closes the connection.
     */
    public void streamNegotiated() {
        try {
            initiateDialback();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.info("OutServerConnection[" + _peerID + "]"
                    + " failed to initiate dialback");
            close();
        }
    }

    public void disconnected() {
        // Dialback and start state are reset before the base class handles the disconnect, so the
        // next attempt sends a fresh db:result.
        dialbackComplete = false;
        _initialDialbackResult = null;
        _starting = false;

        super.disconnected();

    }

    public void statusChanged(StreamStatusEvent event) {

        super.statusChanged(event);
        StreamContext sc = event.getContext();
        if (sc.isInbound()) {
            if (Log.dbgon())
                Log.debug("OutServerConnection[" + _peerID + "]"
                        + " inbound status changed from "
                        + event.getPreviousStatus() + " to "
                        + event.getNextStatus());
        } else {
            if (Log.dbgon())
                Log.debug("OutServerConnection[" + _peerID + "]"
                        + " outbound status changed from "
                        + event.getPreviousStatus() + " to "
                        + event.getNextStatus());
        }

        // disconnected() clears _starting before the retry thread starts, so that thread's first
        // startInternal is not rejected as already starting.
        if (event.getNextStatus().equals(Stream.DISCONNECTED)) {

            disconnected();

            if (keepalive) {
                new Thread(new SleepAndRetryRunnable()).start();
            }

        }
    }

    /**
     * Fills a missing sender with this connection's JID; no packet is rejected.
     */
    boolean validate(Packet packet) {
        JID from = packet.getFrom();
        if (packet.getFrom() == null) {
            packet.setFrom(getJID());
        } 
        return true;
    }

    /**
     * Answers a db:verify that another server sent over dbStream, by checking it against the
     * db:result this stream sent. The reply reverses the request's addresses, keeps its ID, and
     * carries VALID or INVALID.
     */
    public void doDialbackCheck(Packet vfyPacket, Stream dbStream) {

        boolean verified = false;
        verified = DialbackUtilities.validate(_initialDialbackResult, vfyPacket);
        if (Log.dbgon())
            Log.debug("OutServerConnection[" + _peerID + "]"
                    + " odb_state=1 Dialback validation result: " + verified
                    + " ref={from=" + _initialDialbackResult.getFrom() + ", to="
                    + _initialDialbackResult.getTo() + "}  tst={from="
                    + vfyPacket.getFrom() + ", to=" + vfyPacket.getTo()
                    + "}");
        DialbackVerify p = (DialbackVerify) dbStream.getDataFactory()
                .createPacketNode(DialbackVerify.NAME);
        // Reply to the requesting server: FROM and TO are swapped
        p.setTo(vfyPacket.getFrom());
        p.setFrom(vfyPacket.getTo());

        // The requesting server matches the answer to its request by this ID.
        p.setID(vfyPacket.getID());

        if (verified) {
            p.setType(DialbackVerify.VALID);
        } else {
            p.setType(DialbackVerify.INVALID);
        }

        // Send the packet to the server that initiated the db:verify
        try {
            dbStream.send(p);
            if (Log.dbgon())
                Log.debug("odb_state=2 Verification response packet sent, verified: "
                        + verified);
        } catch (Exception e) {
            Log.printStackTrace(e);
            // If the reply cannot be sent, this connection is closed through the worker.
            getWorker().addRunnable(new Runnable() {
                public void run() {
                    close();
                }
            });
        }
    }

    public String toString() {
        return "" + hp;
    }

    /**
     * Clears _starting on any exception so that a later start or queued packet can try again.
     */
    class StartRunnable implements Runnable {
        public void run() {
            try {
                if (Log.dbgon())
                    Log.debug("OutServerConnection[" + _peerID + "]"
                            + " Starting connection");
                startInternal();
            } catch (Exception e) {
                _starting = false;
                Log.printStackTrace(e);
                Log.warning("OutServerConnection[" + _peerID + "]"
                        + " Failed to open stream: " + e.getMessage());
            }
        }
    }

    /**
     * Sleeps 3000 ms before each attempt and loops while running. It stops after the first
     * startInternal that returns without throwing, including one that returns early because
     * another attempt is under way.
     */
    class SleepAndRetryRunnable implements Runnable {
        public void run() {
            while (running) {
                try {
                    Thread.sleep(3000);
                    if (Log.dbgon())
                        Log.debug("OutServerConnection[" + _peerID + "]"
                                + " Retrying connection");
                    startInternal();
                    return;
                } catch (Exception e) {
                    _starting = false;
                    Log.printStackTrace(e);
                    Log.warning("OutServerConnection[" + _peerID + "]"
                            + " Failed to open stream: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the cause, so
     * callers need no checked handling.
     */
    static Class loadClass(String className) {

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().  initCause(e);
        }

    }

}
