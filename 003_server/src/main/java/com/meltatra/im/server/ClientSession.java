/*
 * Runs one inbound XMPP connection on the server: init ties a ByteChannel to a jabber:client JSO
 * stream, builds the stream:features node (StartTLS, SASL, legacy auth) and registers the session
 * as packet and status listener. When the peer's stream header arrives, statusChanged calls
 * openOutboundStream, which picks client, server-to-server or component mode from the inbound
 * namespaces, selects the matching dispatcher in rq, sends the features and starts reading input.
 * Received packets flow through packetTransferred into rq.handle, while outbound packets pass the
 * privacy check in sendNow. TLS completion and SASL success rebuild the features through
 * resetSession for the restarted stream. Flags guarded by the object's monitor coordinate
 * authentication across threads, and close, disconnected and _close tear the connection down.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LRUCache;
import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;
import com.sun.im.provider.Realm;
import com.sun.im.provider.SASLRealm;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.service.util.StringUtility;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.TimerTask;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.event.StreamStatusSetListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.jabberstudio.jso.sasl.SASLAuthPacket;
import org.jabberstudio.jso.sasl.SASLMechanismsFeature;
import org.jabberstudio.jso.tls.StartTLSFeature;
import org.jabberstudio.jso.x.core.AuthStreamFeature;
import org.jabberstudio.jso.x.core.BindQuery;
import org.netbeans.lib.collab.util.BufferedByteChannel;

public class ClientSession extends StreamEndPoint implements Runnable,PacketListener,StreamStatusListener,EndPointListener,SecureByteChannelListener,StreamStatusSetListener,SASLEndPoint
{
    /**
     * Configuration keys read once by the static initializer; each one defaults to "true" when the
     * setting is absent.
     */
    private static final String usesaslName = "iim_server.usesasl";
    private static final String useTLSName  = "iim_server.usetls";
    private static final String allowJabberAuthName = "iim_server.jabberauth.allow";

    /**
     * Class-wide SASL switch: it starts from configuration, and initialiseSASL clears it when the
     * realm cannot do SASL; each new session copies it into useSASL.
     */
    static boolean _useSASL;

    //Support for SASL is configurable to true by default.
    static {
        // Runs once at class load. Missing or unparsable settings fall back to true through the
        // getBoolean default, and initialiseSASL may still turn SASL off afterwards, so _useSASL
        // reflects both configuration and realm capability.
        _useSASL = true;
        jabberAuthEnabled = true;
        saslMechanisms = null;
        ServerConfig sc = ServerConfig.getServerConfig();
        String valStr = sc.getSetting(usesaslName, "true");
        _useSASL = StringUtility.getBoolean(valStr, true);

        valStr = sc.getSetting(allowJabberAuthName, "true");
        jabberAuthEnabled = StringUtility.getBoolean(valStr, true);

        initialiseSASL();
    }

    /**
     * Declared after the static block but without an initializer, so the value assigned in that
     * block is kept.
     */
    static boolean jabberAuthEnabled;

    /**
     * Per-session copy of the class-wide flag; openOutboundStream clears it for clients that are
     * not version 1.0 without touching other sessions.
     */
    boolean useSASL = _useSASL;

    //Support for TLS depends on SSLContextManager.useStartTLS()
    boolean useTLS = SSLContextManager.useStartTLS();

    /**
     * Dispatcher for received packets. It starts as the client dispatcher, and openOutboundStream
     * replaces it with the S2S or component dispatcher depending on the stream namespace.
     */
    ClientPacketDispatcher rq = NMS.get().getClientPacketDispatcher();

    String sessionID;

    //SASL new
    SASLMechanismsFeature saslFN;

    //NonSASL old
    AuthStreamFeature authFN;
    //TLS
    StartTLSFeature tlsFN=null;

    //JSO Feature node.
    StreamFeatureset FSN;

    /**
     * Set only by the constructor that takes a selector; process and _close use it with
     * _selectionKey to release the channel and then null it, so later calls skip that step.
     */
    ServerSocketListener _serverSocketListener;
    /**
     * Becomes true on the first openOutboundStream; statusChanged uses it to tell the initial
     * stream open from a restart after TLS or SASL.
     */
    private boolean _opened=false;
    boolean _started=false;
    /**
     * Guards sendUnavailable so the unavailable presence is issued at most once per session.
     */
    private boolean sendUnavailableCalled = false;
    /**
     * Cache of privacy decisions for Message packets, keyed by bare sender JID; writers
     * synchronize on the cache itself.
     */
    private LRUCache _privacyResults = new LRUCache();
    private Object  _selectionKey;

    /**
     * True while a TLS handshake runs; close skips closeOutbound during it, and both handshake
     * callbacks clear it.
     */
    boolean handshakeInProgress = false;
    private  SASLServerProvider saslProvider = null;
    /**
     * Changed through setAuthenticating and setSASLAuthenticating, which notify waiters;
     * completeAuthentication blocks while either flag is true.
     */
    boolean _authenticating = false;
    boolean _saslauthenticating = false;

    private boolean denyJabberAuth = false;

    //These SASL mechs are supported:
    private static String[] saslMechanisms;

    /**
     * Leaves SASL on only if configuration enables it, the realm implements SASLRealm, and that
     * realm reports at least one mechanism. For example, a realm returning an empty array sets
     * _useSASL to false, and no SASL feature is built afterwards.
     */
    private static void initialiseSASL()
    {
        if(!_useSASL) {
            return;
        }

        //the realm must support SASL
        Realm r = RealmManager.getRealm();

        if(!(r instanceof SASLRealm)) {
            _useSASL = false;
            return;
        }

        saslMechanisms = ((SASLRealm)r).getSupportedMechanisms();
        if(null == saslMechanisms || 0 == saslMechanisms.length) {
            _useSASL = false;
            return;
        }
    }

    /**
     * Subclasses may override this to change whether the legacy iq:auth feature is offered.
     */
    protected boolean isJabberAuthEnabled(){
        return jabberAuthEnabled;
    }

    /**
     * Leaves the channel and stream unset; init has to run before the session handles any traffic.
     */
    protected ClientSession() throws StreamException {
    }

    /**
     * The channel must be set and useTLS settled before initFeatures builds the feature list, and
     * the listeners are attached before connect so they are in place when stream events begin.
     */
    protected void init(ByteChannel channel) throws StreamException {
        setChannel(channel);
        // StartTLS is advertised only on channels that can switch to TLS.
        if((channel instanceof SecureByteChannel) == false)
            useTLS = false;
        setStream(jso.createStream("jabber:client"));
        initFeatures();
        setListeners();
        //TODO: this should be set once for the multiplex stream
        getStream().getOutboundContext().setFrom(new JID(NMS.getName()));
        ChannelStreamSource css = new ChannelStreamSource(channel);
        getStream().connect(css);

        createTime = lastActivity = LazyDate.getTime();
    }

    protected ClientSession(ByteChannel channel,MonitorConnection con) throws StreamException {
        _MConnection = con;
        init(channel);
    }

    protected ClientSession(ByteChannel channel) throws StreamException {
        this(channel,null);
    }

    /**
     * Variant used when a ServerSocketListener owns the channel, so the session can later ask it
     * to close the selection key.
     */
    protected ClientSession(ServerSocketListener selector,ByteChannel channel,MonitorConnection con) throws StreamException {
        _MConnection = con;
        _serverSocketListener = selector;
        init(channel);
    }

    /**
     * Class objects for the JSO node types; each is resolved through classForName on first use and
     * reused afterwards.
     */
    static Class streamFeaturesetClass;
    static Class startTLSFeatureClass;
    static Class saslMechanismsFeatureClass;
    static Class authStreamFeatureClass;

    /**
     * Builds FSN in the order TLS, SASL, legacy auth. If neither TLS nor SASL is in use, FSN stays
     * null and nothing is advertised, even when legacy auth is enabled.
     */
    private void initFeatures(){
        if ( !useTLS && !useSASL )
            return ;

        FSN = (StreamFeatureset) getDataFactory().createPacketNode(StreamFeatureset.NAME,
                streamFeaturesetClass != null ? streamFeaturesetClass :
                (streamFeaturesetClass = classForName("org.jabberstudio.jso.StreamFeatureset")));
        if ( useTLS ) {
            tlsFN = (StartTLSFeature)getDataFactory().createElementNode(StartTLSFeature.NAME,
                    startTLSFeatureClass != null ? startTLSFeatureClass :
                    (startTLSFeatureClass = classForName("org.jabberstudio.jso.tls.StartTLSFeature")));
            FSN.add(tlsFN);
        }
        //SASL comes after TLS, JabberAuth last
        if ( useSASL ) {
            saslFN = (SASLMechanismsFeature)getDataFactory().createElementNode(SASLMechanismsFeature.NAME,
                    saslMechanismsFeatureClass != null ? saslMechanismsFeatureClass :
                    (saslMechanismsFeatureClass = classForName("org.jabberstudio.jso.sasl.SASLMechanismsFeature")));
            //TODO: check null because one of the RI SASL classes (in this case
            //SASLMechanismsFeatureImpl) is not found.

            if(saslFN == null) {
                // If the SASL node could not be created, SASL is left out of the advertised
                // features while useSASL stays true.
                if(Log.dbgon()) {
                    Log.debug("[Session] saslFN is null");
                }
            } else {
                for(int count=0;count<saslMechanisms.length;count++)
                    saslFN.addMechanismName(saslMechanisms[count]);
                FSN.add(saslFN);
            }
        }

        if (isJabberAuthEnabled()){
             authFN = (AuthStreamFeature)getDataFactory().createElementNode(AuthStreamFeature.NAME,
                    authStreamFeatureClass != null ? authStreamFeatureClass :
                    (authStreamFeatureClass = classForName("org.jabberstudio.jso.x.core.AuthStreamFeature")));
        }
        // authFN is non-null only when legacy auth is enabled, so it is the last feature added.
        if ( null != authFN)
            FSN.add(authFN);

        if(Log.dbgon()) {
            Log.debug("useTLS : "+useTLS);
        }
        if(Log.dbgon()) {
            Log.debug("useTLS1 : "+SSLContextManager.useStartTLS());
        }
        if(Log.dbgon()) {
            Log.debug("useSASL : "+useSASL);
        }
        if(Log.dbgon()) {
            Log.debug("FSN : "+FSN);
        }
        if(Log.dbgon()) {
            Log.debug("tlsFN : "+tlsFN);
        }
    }

    /**
     * Registers for packet and status callbacks; _close removes both listeners.
     */
    private void setListeners(){
        getStream().addPacketListener(this);
        getStream().addStreamStatusListener(this);
    }

    boolean isStarted()
    {
        return _started;
    }

    /**
     * Called from statusChanged when the client's first stream header arrives. It answers with our
     * own header, decides the stream type from the inbound namespaces, sends the features and then
     * processes any pending input.
     */
    private void openOutboundStream() throws StreamException {
        Stream stream = getStream();

        StreamContext inCtx  = stream.getInboundContext();
        StreamContext outCtx = stream.getOutboundContext();
        outCtx.setFrom(NMS.getJID());

        //Need to check if client supports the settings for XMPP 1.0.
        boolean useXMPPV1=true;
        // Only a version of exactly "1.0" keeps TLS and SASL. For example, an absent version
        // attribute makes xmppVers null, and the else branch clears useSASL and useTLS for this
        // session only.
        String xmppVers = inCtx.getAttributeValue("version");

        if(xmppVers != null && xmppVers.equals("1.0")) {
            useXMPPV1 = true;
            // Our header claims version 1.0 only when TLS or SASL is on offer.
            if(useSASL || useTLS) {
                outCtx.setVersion("1.0");
            }
            if(Log.dbgon()) {
                Log.debug("[Session] expecting SASL support from client");
            }

        } else {
            //Send result that SASL is not allowed, because Client is
            //incompatibel in the namespace of DAC class, that add
            //the <mechanism> element.
            useXMPPV1 = false;
            useSASL   = false;
            useTLS    = false;
        }

        Log.debug("[Session] opened.");
        // Set before the namespace checks, so a later inbound reopen is treated as a restart even
        // if this method returns early.
        _opened = true;

        // Server-to-server stream: the peer's from address becomes this session's JID, and packets
        // go to the S2S dispatcher.
        if( checkNamespace(inCtx,"jabber:server", null) ){
            //Dialback or no namespace under the stream

            String id = inCtx.getAttributeValue("id");
            if(Log.dbgon())
                Log.debug("[Session] Incoming server id: " + id);

            outCtx.addNamespace(null,"jabber:server");
            outCtx.setID(NMS.getUniqueID());

            //s2s any authentication can be required.
            //server does not have to offer login
            JID from = inCtx.getFrom();
            RemoteSession s2s = NMS.getRemoteSession(from);

            // Dialback stays required unless an existing S2SSession for that peer says otherwise;
            // any other kind of remote session, or none, keeps the requirement.
            boolean requireDialback = true ;
            if( s2s instanceof S2SSession )
                requireDialback = ((S2SSession)s2s ).requireDialback();

            if(requireDialback) {
                // Without the db namespace the stream is rejected, and the method returns before
                // opening outbound, so no features are sent and no input is processed here.
                if( !checkNamespace(inCtx,"jabber:server:dialback","db") ){
                    Log.info("Dialback namespace not present: stopping the connection");
                    sendStreamError("invalid-namespace");
                    return;
                }
                outCtx.addNamespace("db","jabber:server:dialback");
            }

            setJID(inCtx.getFrom());
            serverSession = true;
            rq = NMS.get().getS2SPacketDispatcher();
        }else if(checkNamespace(inCtx,"jabber:component:accept", null)){
            //component connection
            outCtx.removeNamespace(null,"jabber:client");
            // Component stream: the default client namespace is replaced, and the component
            // dispatcher is used.
            outCtx.addNamespace(null,"jabber:component:accept");
            rq = NMS.get().getComponentPacketDispatcher();
            outCtx.setID(NMS.getUniqueID());
        }else{
            // Ordinary client: the dispatcher chosen at construction stays in place.
            if(Log.dbgon())
                Log.debug("[Session] Opening client session to " + inCtx.getTo());
            //assign a unique session id
             outCtx.setID(NMS.getUniqueID());
        }



        if(Log.dbgon())
            Log.debug("[Session] opening outbound");

        // The outbound header must be open before the features element can be sent on it.
        stream.openOutbound();

        if(Log.dbgon())
            Log.debug("[Session] opened outbound");

        // send our features
        if ( null != FSN )
            stream.send(FSN);

        Log.debug("[Session] opened.");

        //start packet dispatching
        process();
    }

    /**
     * Called after TLS completes or SASL succeeds, before the client restarts its stream. Once a
     * user is set, FSN is rebuilt to offer only resource binding; before that, the TLS feature is
     * removed from the existing FSN so it is not offered again. statusChanged sends the result
     * when the inbound stream reopens, and any failure closes the session.
     */
    public void resetSession(){
        try{
            if (authenticated()){
                FSN = (StreamFeatureset) getDataFactory().createPacketNode(StreamFeatureset.NAME,
                    streamFeaturesetClass != null ? streamFeaturesetClass :
                    (streamFeaturesetClass = classForName("org.jabberstudio.jso.StreamFeatureset")));


                FSN.addNamespace("stream","http://etherx.jabber.org/streams");
                String name = BindQuery.NAME;
                FSN.addElement(name);
            }else{
                if ( null != FSN ){
                    FSN.remove(tlsFN);
                }
            }
            Log.debug("authenticated : "+ authenticated() + " , FSN : " + FSN);

        }catch(Exception e){
            Log.printStackTrace(e);
            close();
        }
    }

    /**
     * Listener for both directions: received packets are logged and passed to rq.handle, while
     * sent packets are only logged. Exceptions are logged and swallowed, so one bad packet does
     * not stop the stream.
     */
    public void packetTransferred(PacketEvent event) {
        try{
            Packet packet = (Packet) event.getData();
            if ( event.getType().equals(PacketEvent.RECEIVED) ){
                Packet.Type ptype = packet.getType();

                // Remote log entry w/referencable severity...
                if (packet.getLocalName().equals("log")) {
                    // A "log" element carries a client log line. Its type picks the server log
                    // level, an unknown type goes to debug, a missing type logs nothing, and the
                    // packet is never dispatched.
                    String msg = packet.normalizeText();
                    if (ptype != null) {
                        String sptype = ptype.toString();
                        if (sptype.equals("error")) {
                            Log.error("Session[" + getJID() + "] remote-log: " + msg);
                        } else if (sptype.equals("warn")) {
                            Log.warning("Session[" + getJID() + "] remote-log: " + msg);
                        } else if (sptype.equals("info")) {
                            Log.info("Session[" + getJID() + "] remote-log: " + msg);
                        } else if (Log.dbgon()) {
                            Log.debug("Session[" + getJID() + "] remote-log: " + msg);
                        }
                    }
                    return;
                }

                // Print the whole packet only if this is not a JabberAuth set iq:auth packet or a SASL auth packet.
                // This is because the password that is passed in the packet as clear text is then visible in
                // the logs.

                if (Log.xferon()) {
                    // A set packet carrying iq:auth, SASL or register payloads, or any
                    // SASLAuthPacket, is not logged, so credentials do not reach the log.
                    if (    !InfoQuery.SET.equals(ptype)
                            ||
                            (
                                    packet.getExtension("jabber:iq:auth") == null
                                            &&
                                            packet.getExtension("urn:ietf:params:xml:ns:xmpp-sasl") == null
                                            &&
                                            // register
                                            packet.getExtension("jabber:iq:register") == null
                            )) {

                        if(packet instanceof SASLAuthPacket == false)
                            Log.xfer("[" + getJID() + "] Received:" + getIBBDataCleanedPacket(packet));
                    }
                }

                // First time we check if it is a request. We assume we only handle requests.
                // So ignore if it is a an ERROR packet

                if(ptype != null && ptype.equals(Packet.ERROR)) {
                    // Error packets are still handed to the dispatcher; this branch only changes
                    // the debug message.
                    if(Log.dbgon())
                        Log.debug("Session[" + getJID() + "] This is an error packet");
                }
                else
                {
                    if(Log.dbgon())
                        Log.debug("Session[" + getJID() + "] processing request");
                }
                rq.handle(this,packet);

            }else{
                if (Log.xferon()) {
                    Log.xfer("[" + getJID() + "] Sent:" + getIBBDataCleanedPacket(packet));
                }
            }
        }catch(Exception e){
            Log.printStackTrace(e);
        }

    }

    /**
     * Sends an unavailable presence on the user's behalf when the last known presence is not
     * already unavailable. It goes through the same dispatcher as client packets, so normal
     * presence routing applies. The flag is tested and set under the monitor so concurrent
     * disconnect paths send it at most once, and the presence work runs outside the lock.
     */
    protected void sendUnavailable()
    {
        //don't try multiple unavailable
        synchronized(this) {
            if(sendUnavailableCalled) {
                return;
            }

            sendUnavailableCalled = true;
        }

        Presence p = getPresence();
        if(Log.dbgon()) {
            Log.debug("Session["+getJID()+"] DEBUG sendUnavailable p="+p);
        }
        if(p != null && !Presence.UNAVAILABLE.equals(p.getType())) {
            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] sending unavailable presence on behalf of user");
            }
            p = getUnavailablePresence();
            rq.handle(this,p);
        }
    }

    /**
     * An inbound OPENED means a stream header arrived. The first one opens outbound and queues
     * this session on the worker to read input, and later ones, after TLS or SASL, reopen outbound
     * and resend FSN. An inbound DISCONNECTED sends unavailable presence, detaches the session
     * from its user and resets the monitor connection.
     */
    public void statusChanged(StreamStatusEvent event){
        StreamContext sc = event.getContext();
        if (sc.isInbound()){
            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] inbound status changed from "+event.getPreviousStatus()+" to "+event.getNextStatus());
            }
        }else{
            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] outbound status changed from "+event.getPreviousStatus()+" to "+event.getNextStatus());
            }
        }

        if( sc.isInbound() && event.getNextStatus().equals(Stream.OPENED)){
            //new session has been established
            if ( !_opened ) {
                    // Skipped if outbound is already open. On failure the close is queued on the
                    // worker rather than done inside this callback.
                    if ( !getStream().getOutboundStatus().isOpened() ) {
                        try{
                            openOutboundStream();
                        }catch( Exception e ){
                            Log.printStackTrace(e);
                            getWorker().addRunnable(new Runnable()
                                    {
                                        public void run(){
                                            _close();
                                        }
                                    }
                            );
                            return;
                        }

                    }
                //start packet dispatching
                getWorker().addRunnable(this);
            }else{
                //restart the stream sequence
                try{
                    getStream().openOutbound();
                    if ( null != FSN )
                        getStream().send(FSN);
                }catch(Exception e){
                    Log.printStackTrace(e);
                }
            }
        }

        if( sc.isInbound() && event.getNextStatus().equals(Stream.DISCONNECTED) ) {
            try {
                if( user != null ) {
                    sendUnavailable();
                    user.removeSession(this);
                }
            } catch(Exception e){
                Log.printStackTrace(e);
            }
            if(_MConnection != null) {
                _MConnection.reset();
            }

        }
    }

    public void statusSet(StreamStatusEvent event){
        StreamContext sc = event.getContext();
        if (sc.isInbound()){
            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] inbound status reset from "+event.getPreviousStatus()+" to "+event.getNextStatus());
            }
        }else{
            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] outbound status reset from "+event.getPreviousStatus()+" to "+event.getNextStatus());
            }
        }
    }

    /**
     * Records whether messages from this bare JID passed privacy evaluation; sendNow consults the
     * record only for Message packets.
     */
    void recordPrivacyResult(JID subject, boolean b)
    {
        synchronized(_privacyResults) {
            _privacyResults.put(subject,b ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    /**
     * Drops every cached decision, so the next message from each sender is evaluated again.
     */
    void clearPrivacyResults()
    {
        synchronized(_privacyResults) {
            _privacyResults.clear();
        }
    }

    /**
     * Applies the local user's privacy list before sending. Messages use the cached per-sender
     * result when one exists, and every other packet type is evaluated each time, with the roster
     * fetched before evaluation and released after it. A denial, or an exception after the roster
     * fetch, drops the packet and returns false. A failure while fetching the roster falls through
     * to a normal send, and non-local users skip the check.
     */
    public boolean sendNow(Packet packet) throws StreamException {
        //Privacy Check.
        if( getUser() instanceof LocalUser ) {
            //check for privacy of the message.
            LocalUser lu = (LocalUser) getUser();
            StreamElement roster = null;
            boolean evaluating = false;

            //get roster
            try{
                boolean b = true;
                //TODO : check if all are calling the sendpacket method here.
                roster = lu.getRoster(this,false);
                evaluating = true;
                // The cache key is the bare sender JID, so all resources of one contact share a
                // decision; when it is null the result is evaluated but not cached.
                JID subject = AbstractHandler.bareJID( packet.getFrom() );
                if((packet instanceof Message) && subject != null)
                {
                    Boolean bool = (Boolean)_privacyResults.get(subject);
                    if(bool != null) {
                        b = bool.booleanValue();
                    } else {
                        b = PrivacyHandler.evaluate(packet, (LocalUser) getUser(), getActivePrivacyList(), true);
                        recordPrivacyResult(subject,b);
                    }
                } else {
                    b = PrivacyHandler.evaluate(packet, (LocalUser) getUser(), getActivePrivacyList(), true);
                }
                roster = null;
                lu.releaseRoster();
                if( !b ){
                    Log.info("Session["+getJID()+"] privacy enforced - packet dropped: "+packet);
                    return false;
                }
            }catch(Exception e){
                //release the roster if an exception is thrown.
                if(roster != null)
                    lu.releaseRoster();
                if(evaluating) {
                    Log.printStackTrace(e);
                    Log.info("Session["+getJID()+"] privacy evaluation failed - packet dropped: "+packet);
                    return false;
                }
            }
        }
        boolean b = super.sendNow(packet);
        return b;
    }


    /**
     * Worker entry point: it processes pending input once, and when the worker queue is full it
     * logs the backlog and yields the thread.
     */
    public void run(){
        if(Log.dbgon()) {
            Log.debug("ClientSession started process()");
        }
        process();

        if(getWorker().isFull()) {
            Log.info("Job queue is at or beyond capacity: "+getWorker().backlog());
            Thread.yield();
        }
        if(Log.dbgon()) {
            Log.debug("ClientSession finished process()");
        }
    }

    /**
     * Processes pending inbound data once. If the inbound side is no longer connected, it releases
     * the selection key through the listener instead. After a successful pass, the bytes read are
     * reported to the monitor connection and the counter is reset, so each report covers one pass.
     * A StreamException closes the session.
     */
    public void  process(){
        Stream stream = getStream();

        if(!stream.getInboundStatus().isConnected()) {
            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] not connected...not processing input");
            }
            if(_serverSocketListener != null) {
                _serverSocketListener.closeChannel(_selectionKey);
                _serverSocketListener = null;
            }
            return;
        }

        try{
            Log.debug("Session["+getJID()+"] processing input");
            stream.process();

            if(_MConnection != null) {
                ByteChannel channel = getChannel();
                if(channel instanceof BufferedByteChannel) {
                    _MConnection.bytesRead(((BufferedByteChannel)channel).getReadCount());
                    ((BufferedByteChannel)channel).resetReadCount();
                } else if (channel instanceof MultiplexChannel) {
                    _MConnection.bytesRead(((MultiplexChannel)channel).getReadCount());
                    ((MultiplexChannel)channel).resetReadCount();
                }
            }

            lastActivity = LazyDate.getDate().getTime();

            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] processed input");
            }
        }catch(StreamException e){
            Log.printStackTrace(e);
            close();
        }
    }

    /**
     * A session counts as authenticated as soon as a user is attached.
     */
    public boolean authenticated(){
        return user != null;
    }


    /**
     * A send failure is only logged. Either way the close runs one second later on a timer through
     * DelayedClose.
     */
    protected void sendStreamError(StreamError err){
        try{
            getStream().send(err);
        }catch(Exception e){
            Log.printStackTrace(e);
        }
        ThreadPoolManager.schedule(new DelayedClose(),1000);
    }

    /**
     * Sends the closing stream tag unless a TLS handshake is underway and ignores any error from
     * that. It then notifies the monitor connection and tears down; the if guards only the try
     * block.
     */
    public void close(){

        if ( !handshakeInProgress )

            try{
                getStream().closeOutbound();
            }catch(StreamException e){
            }
        if(_MConnection != null) {
            _MConnection.closed();
        }
        _close();
    }

    /**
     * Detaches the provider before closing it, under the monitor, so a second caller sees null and
     * the provider is closed once.
     */
    protected synchronized void closeSASLProvider() {
        SASLServerProvider p = getSASLProvider();
        setSASLProvider(null);
        if(null != p) {
            p.close();
        }
    }

    /**
     * Abrupt teardown: no closing tag is sent, and the SASL provider is released first.
     */
    public void disconnected(){
        closeSASLProvider();
        _close();
    }

    /**
     * Shared teardown: superclass disconnect, stream disconnect, then listener removal. The
     * selection key is closed only when both listener and key are still set, and both are then
     * cleared, so a repeat call only logs "already closed".
     */
    private void _close(){
        super.disconnected();
        try{
            getStream().disconnect();
            getStream().removePacketListener(this);
            getStream().removeStreamStatusListener(this);
        }catch(StreamException e){
            Log.printStackTrace(e);
        }
        if(_serverSocketListener != null && _selectionKey != null){
            _serverSocketListener.closeChannel(_selectionKey);
            _serverSocketListener = null;
            _selectionKey = null;
            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] closed");
            }
        }else{
            if(Log.dbgon()) {
                Log.debug("Session["+getJID()+"] already closed");
            }
        }
    }

    public void setSelectionKey(Object o){
        _selectionKey = o;
    }

    public Object getSelectionKey(){
        return _selectionKey;
    }

    public String getSessionID(){
        return sessionID;
    }

    /**
     * Runs before a packet is dispatched. It first waits for any authentication in progress and
     * then requires a user. An unauthenticated sender gets not-authorized and an expired SSO
     * session gets connection-timeout; both return false.
     */
    boolean validate(Packet packet){
        completeAuthentication();
        //if not a valid client user
        if( authenticated() && getUser() != null ){
            //check validity
            if(!SSO.refresh( getUser() )){
                Log.info("session expired: "+getUser().getUID());
                sendStreamError("connection-timeout");
                return false;
            }

            return super.validate(packet);

        }else{
            	Log.error("unknown> issued command without logging on first");

	   	sendStreamError("not-authorized");
			return false;
	}
    }

    /**
     * Hands the buffered bytes to the secure channel to start the server-side handshake, with this
     * session as listener. handshakeInProgress stays set until securityHandshakeComplete or
     * securityHandshakeFailed. On a plain channel it logs a warning and returns false.
     */
    boolean startTLS(ByteBuffer bb)
    {
        if( getChannel() instanceof SecureByteChannel ){
            //start TLS negotiation.
            Log.debug("Session["+getJID()+"] Starting TLS nego");
            handshakeInProgress = true;
            boolean b = ((SecureByteChannel)getChannel()).startServer(bb,this);
            return b;
        }else{
            Log.warning("Session["+getJID()+"] invoking start-tls on no secure session");
        }
        return false;
    }

    boolean usingTLS()
    {
        // True only for a SecureByteChannel that reports TLS as active.
        if( channel instanceof SecureByteChannel ){
            return ((SecureByteChannel)channel).usingTLS();
        }
        return false;
    }


    /**
     * After TLS, the old stream state is dropped so the client can send a fresh header over the
     * encrypted channel, and resetSession then adjusts the features. Errors close the session
     * without a closing tag.
     */
    public void securityHandshakeComplete(){
        handshakeInProgress = false;
        try{
            getStream().drop();

            resetSession();
        }catch(Exception e){
            Log.printStackTrace(e);
            _close();
        }
    }

    public void securityHandshakeFailed(){
        // A failed handshake closes the session at once without a closing tag.
        handshakeInProgress = false;
        _close();
    }

    public String toString(){
        return "" + getClass() + " " + getJID();
    }

    public  SASLServerProvider getSASLProvider() {
        return saslProvider;
    }

    public  void setSASLProvider(SASLServerProvider saslProvider) {
        this.saslProvider = saslProvider;
    }

    /**
     * Both setters notify waiters, so completeAuthentication rechecks at once instead of sitting
     * out its full timeout.
     */
    public synchronized void setAuthenticating(boolean b) {
        _authenticating = b;
        // Wakes the threads waiting in completeAuthentication.
        notifyAll();
    }

    public synchronized void setSASLAuthenticating(boolean b) {
        _saslauthenticating = b;
        notifyAll();
    }

    public boolean isSASLAuthenticating() {
        return _saslauthenticating;
    }

    public boolean isDenyJabberAuth() {
        return denyJabberAuth;
    }

    public void setDenyJabberAuth(boolean denyJabberAuth) {
        this.denyJabberAuth = denyJabberAuth;
    }

    /**
     *  this method must be called before dispatching
     *  an iq packet. if another thread is in the middle
     *  of authentication we wait for it to complete
     *  before attempting to execute the packet
     */
    public synchronized void completeAuthentication() {
        // Waits at most 10 rounds of 3 seconds, about 30 seconds, and then proceeds even if
        // authentication is still running; wait releases the monitor so the setters can run. An
        // interrupt restores the flag and stops the waiting.
        if(_authenticating || _saslauthenticating) {
            //authentication is ongoing
            int tries = 0;
            while((_authenticating || _saslauthenticating) && tries++ < 10) {
                //pause until its completed
                try{wait(3000);}catch(InterruptedException e){Thread.currentThread().interrupt(); break;}
            }
        } else {
            //completed or not started - nothing to do
        }
    }


    private boolean saslLocked = false;

    /**
     * Non-blocking lock: a second acquire throws instead of waiting, and a release without a prior
     * acquire also throws.
     */
    public void acquireSASLLock() throws IllegalStateException
    {
        synchronized(this) {
            if(saslLocked) {
                throw new IllegalStateException("Already locked");
            }

            saslLocked = true;
        }
    }

    public void releaseSASLLock() throws IllegalStateException
    {
        synchronized(this) {
            if(!saslLocked) {
                throw new IllegalStateException("Not locked");
            }

            saslLocked = false;
        }
    }

    /**
     *  A SASL authentication attempt has succeeded. 
     */
    public void saslAuthSuccess()
    {
        // If a user is already set, resetSession offers resource binding for the restarted stream;
        // otherwise it only removes the TLS feature.
        resetSession();
    }

    /**
     *  return if the session is authenticated or not.
     */
    public boolean isAuthenticated()
    {
        return getUser() != null;
    }

    public void sendError(Packet packet, PacketError.Type type, String condition, String text)
    {
        // Makes the inherited method public, unchanged.
        super.sendError(packet,type,condition,text);
    }

    public void sendResult(Packet packet, StreamElement query)
    {
        super.sendResult(packet,query);
    }

    /**
     * Binds the given JID to this session and registers the session with the user.
     */
    public void bindSession(JID newJID,BaseUser baseUser)
    {
        // FIXME: Throw error condition if there is already an entry for user
        setJID(newJID);
        // The JID is set before the session is added to the user.
        baseUser.addSession(this);
    }

    /**
     *  An authentication attempt has failed.
     */
    public void authFailed()
    {
        Log.debug("Session["+this+"] authFailed - "+getUser());
        // Both the failure and success callbacks release the SASL provider; only the log text
        // differs.
        closeSASLProvider();
    }

    /**
     *  An authentication attempt has succeeded. 
     */
    public void authSuccess()
    {
        Log.debug("Session["+this+"] authSuccess - "+getUser());
        closeSASLProvider();
    }

    /**
     * On success the inbound stream is dropped before sending and the outbound stream after it.
     */
    public boolean sendNow(Packet packet, Packet toSend, boolean success) throws StreamException
    {
        // Resetting inbound before sending lets a new stream header that follows the reply be read
        // as a fresh stream. Both branches call super.sendNow directly, so this reply bypasses the
        // privacy check in the single-argument sendNow.
        if(success) {
            Stream stream = getStream();
            stream.dropInbound(false);
            boolean b = super.sendNow(toSend);
            stream.dropOutbound(false);
            return b;
        } else {
            return super.sendNow(toSend);
        }
    }

    /**
     * Timer task scheduled by sendStreamError: it sends the closing stream tag and then tears the
     * session down.
     */
    class DelayedClose extends TimerTask{
        public void run()
        {
            try{
                getStream().closeOutbound();
                _close();
            }catch(Exception e){
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError with the original exception as cause, so the
     * lazy field initializers need no checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw(NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
