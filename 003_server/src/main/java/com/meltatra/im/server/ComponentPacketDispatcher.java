/*
 * Dispatches every stanza that arrives on an external component's stream. A handshake element is
 * checked against a SHA-1 of the outbound stream ID plus the component's password. On a match, the
 * session is passed to the component through reset; otherwise the stream is closed. Every other
 * stanza needs a session identity and a known component, and is then routed by recipient: to a
 * remote session, along a user-addressed path, or to the component's own handling of bind, iq
 * auth, disco and SASL traffic. User traffic relayed by the component goes back through the
 * inherited client handling, using a per-user endpoint the component supplies. SASL state lives in
 * ComponentSASLEndPoint objects that the component keeps by authSessionId, and they are always
 * reached under the component's lock.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.sasl.SASLFailurePacket;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.tls.StartTLSPacket;
import org.jabberstudio.jso.util.DigestHash;
import org.jabberstudio.jso.x.core.AuthQuery;

/**
 * Reuses the client dispatcher's routing through super.handle, along with the tls, bind, sasl and
 * disco handler fields it does not declare itself, and adds component authentication and per-user
 * endpoint mapping on top.
 */
public class ComponentPacketDispatcher extends ClientPacketDispatcher {
    protected static final String COMPONENT_PASSWORD_OPTION = "iim_server.components.password";
    protected static final String ELEMENT_HANDSHAKE = "handshake";
    /**
     * Qualified name with no namespace, used to build the empty handshake reply element that is
     * sent back when a component's handshake matches.
     */
    protected static final NSI HANDSHAKE_NAME = new NSI(ELEMENT_HANDSHAKE,null);
    private String _defaultPassword = "";
    /**
     * Attribute a component puts on bind, SASL and unavailable-presence stanzas to say which
     * in-progress user authentication they belong to; its value is the key for the component's
     * SASL endpoints.
     */
    public static final String AUTHENTICATION_SESSION_ID_ATTRIBUTE = "authSessionId";
    
    protected ComponentPacketDispatcher() {
        ServerConfig sc = ServerConfig.getServerConfig();            
        // Reads the component password setting once, at construction, with an empty string as the
        // fallback when the setting is absent.
        _defaultPassword = sc.getSetting(COMPONENT_PASSWORD_OPTION, "");       
    }
    
    // handles the component handshake and all stanzas sent by a component
    public void handle(StreamEndPoint session, Packet packet) {
        
        // Captured before any routing so later branches can tell whether the component supplied a
        // sender; the component-originated paths fill in the session JID only when this is null.
        JID from = packet.getFrom();
        if (packet.getLocalName().equals(ELEMENT_HANDSHAKE)) {            
            // check handshake
            StreamDataFactory sdf = session.getDataFactory();
            // The outbound context ID is the stream ID the server announced, which the component
            // must combine with its secret when it computes the handshake.
            StreamContext ctx = session.getStream().getOutboundContext();            
            String handshake = packet.normalizeText();
            XMPPComponentSession component;
            if (Log.dbgon()) {
                Log.debug("component ID "+session.getStream().getInboundContext().getTo().toString());
            }
            // The component is looked up by the to address on the component's stream header; a
            // null result means nothing is configured or enabled under that name, and the stream
            // is closed without a reply.
            component = XMPPComponent.get(session.getStream().getInboundContext().getTo());
            String password = null;
            if (component == null) {                
                Log.info("[ComponentPacketDispatcher] Component " + session.getStream().getInboundContext().getTo() + " is disabled or unknown");
                session.close();
                return;
            }            
            password = component.getPassword();
            try {
                // getID is the session token
                if (Log.dbgon()) {                    
                    Log.debug("Ctx ID " + ctx.getID());                    
                }
                // Expected value under the component handshake rule: SHA-1 of the stream ID
                // followed by the password, compared with the whitespace-normalized text of the
                // handshake element.
                String verify = DigestHash.SHA1.hash(ctx.getID() + password);
                if (Log.dbgon()) {
                    Log.debug("[ComponentPacketDispatcher] SHA1 " +
                            session.getStream().getOutboundContext().getID() +
                            " = " + verify);
                }
                if (handshake.equals(verify)) {
                    // set the status to be a valid connection and send the result node
                    session.sendNow(sdf.createPacketNode(HANDSHAKE_NAME));
                    if (Log.dbgon()) {
                        Log.debug("[ComponentPacketDispatcher] sent handshake response: hash based on inbound context: " + DigestHash.SHA1.hash(session.getStream().getInboundContext().getID()+password));
                    }                    
                    component.reset(session, this);
                }                
                else {                    
                    Log.warning("[ComponentPacketDispatcher] failed to validate handshake for " + session.getJID() + " " + handshake + " instead of " + verify);
                    if (Log.dbgon()) {                    
                        Log.debug("[ComponentPacketDispatcher] hash based on inbound ctx: " +  DigestHash.SHA1.hash(session.getStream().getInboundContext().getID()+password));
                    }
                    // Any mismatch closes the stream, so a component gets one handshake attempt
                    // per connection.
                    session.close();
                }
            } catch (StreamException se) {
                // A send failure while replying to the handshake also ends the session.
                session.close();
                Log.printStackTrace(se);
            }
            
        }
        else {
            // if it is a StartTLSPacket then process it ourselves
            if (packet instanceof StartTLSPacket) {
                if (Log.dbgon()) {                
                    Log.debug("[ComponentPacketDispatcher] StartTLS Packet detected");
                }
                // STARTTLS is processed before the identity and component checks below, so it is
                // accepted even on a session that has no JID yet.
                tlsHandler.process(session, packet);
                return;
            }
            // Every other stanza requires the session to have an identity; without one, the
            // session is closed and the stanza dropped.
            if (session.getJID() == null) {
                if (Log.dbgon()) {
                    Log.debug("[ComponentPacketDispatcher] Session without identity");
                }
                session.close();
                return;
            }            
            XMPPComponentSession component = null;
            
            // A gatewayed endpoint already knows its component, so the JID lookups below run only
            // for plain component sessions.
            if (session instanceof GatewayedEndPoint) {
                component = ((GatewayedEndPoint)session).getComponentSession();
                if (Log.dbgon()) {
                    Log.debug("[ComponentPacketDispatcher] session instanceof GatewayedEndPoint - component : " + component);
                }
            }
            
            if(null==component){
                // look the component up by its full JID first
                component = XMPPComponent.get(session.getJID());                
                if (component == null) {
                    // then by its bare JID
                    component = XMPPComponent.get(session.getBareJID());
                }            
                if (component == null) {
                    if (Log.dbgon()) {                        
                        Log.debug("[ComponentPacketDispatcher] No such component");
                    }                    
                    session.close();                    
                    return; // unknown component cannot do anything
                }
            }
            
            JID recipient = packet.getTo();
            // bareRecipient is computed even for a null recipient, but it is only used on the
            // branch where the recipient is non-null and has a node.
            JID bareRecipient = AbstractHandler.bareJID(recipient);
            RemoteSession rs = null;
            // Routing order: a remote session registered for the exact recipient wins; then any
            // address with a node part is treated as user traffic; everything else, including a
            // missing to, is handled as addressed to the server or the component.
            if (recipient != null &&                     
                    ((rs = NMS.getRemoteSession(recipient))!=null)) {
                sendToRemoteSession(rs,session, packet);
            } else if (recipient != null && recipient.hasNode()) { // recipient is a user
                try {
                    if (Log.dbgon()) 
                        Log.debug("[Component:" + session.getJID() + "] to " + bareRecipient);
                    
                    
                    // Local registration is checked on the bare JID, so a recipient such as
                    // user@domain/res is looked up as user@domain.
                    LocalUser user = RealmManager.getUser(bareRecipient.toString());
                    if (user != null) {  // this user is registered on this domain
                        boolean doAutoSubscribe = false;
                        // A sender with a node that differs from the component's own JID is a user
                        // behind the component. getEndPoint with true returns that user's
                        // endpoint, creating it if needed, and the inherited handling treats the
                        // stanza as coming from that endpoint.
                        if (from != null && from.hasNode() && !from.equals(component.getJID()))  
                            // Has a from which is a node AND it's 
                            // not the component 
                        {  
                            // Get the session. If it doesn't exist, create it
                            StreamEndPoint ep  = component.getEndPoint(from, true);
                            
                            super.handle(ep, packet);                                    
                            
                        } else {                        // component originated packets
                            
                            // A component that sent without a from has its own session JID stamped
                            // on, so the inherited handling always sees a sender.
                            if(from==null){                                
                                packet.setFrom( session.getJID() );                                                                
                            }                                            
                            
                            super.handle(component, packet);
                            
                        }
                    } 
                    else // recipient is not a local user
                    {  
                        // For a recipient that is not a local user, the stanza still goes through
                        // the endpoint for from, created on demand.
                        StreamEndPoint ep  = component.getEndPoint(from, true);
                        super.handle(ep, packet);
                    }
                } catch (RealmException re) {
                    Log.printStackTrace(re);
                    // Realm lookup failures are reported to the component as internal-server-error
                    // with the exception message; any other exception is only logged, and the
                    // stanza gets no reply.
                    session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());        
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
                
            } 
            else { // no node in the recipient
                if (Log.dbgon()) {
                    Log.debug("[ComponentPacketDispatcher] packet sent to component handler: " + session.getJID());
                }
                // Resource binding for a user authenticated by SASL through the component. The
                // stanza must carry the authSessionId of an endpoint created during the SASL
                // exchange below, or it is refused as unexpected.
                if (packet.getExtension("urn:ietf:params:xml:ns:xmpp-bind")!=null) {
                    if (Log.dbgon()) {                        
                        Log.debug("[ComponentPacketDispatcher] BindQuery detected");
                    }                    
                    String sessionId = packet.getAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE);
                    ComponentSASLEndPoint csep = null;
                    // The component object is the lock for its SASL endpoint table, matching the
                    // locking in the SASL branch and in ComponentSASLEndPoint.unregister.
                    synchronized (component) {
                        csep = component.getSASLEndPoint(sessionId);                          
                    }
                    if (null == csep) {  // not yet registered with server; just send an error
                        if (Log.dbgon()) {
                            Log.debug("[ComponentPacketDispatcher] sessionId not found : " + sessionId + " , sending error");
                        }                        
                        session.sendError(packet, PacketError.AUTH, "unexpected-request", "Not yet authenticated.  No bind allowed.");                                                                                 
                        return;
                    }                    
                    // If the bind handler redirects the user elsewhere, the endpoint is removed
                    // from the component instead of being bound; either way the stanza is fully
                    // handled here.
                    if (bindHandler.isRedirected(component, csep, packet.getID())) {
                        csep.unregister();
                    }
                    else 
                        bindHandler.processBind(csep, packet);
                    return;                    
                } 
                else  if (packet instanceof InfoQuery) {
                    if (Log.dbgon()) {                        
                        Log.debug("[ComponentPacketDispatcher] processing info/query");
                    }                    
                    packet.listElements("query");        
                    // Disco info, disco items and browse replies, whether result or error, go to
                    // the component with the disco handler. Iq stanzas that are not auth get or
                    // set queries do not return inside this block and continue to the routing at
                    // the end of the method.
                    if (InfoQuery.RESULT.equals(packet.getType())) {  // result response...
                        if(packet.getExtension("http://jabber.org/protocol/disco#info")!=null ||
                           packet.getExtension("http://jabber.org/protocol/disco#items")!=null ||
                           packet.getExtension("jabber:iq:browse")!=null)
                          component.process(session, packet, discoHandler);   
                    } else if (Packet.ERROR.equals(packet.getType())) { // error response
                        if(packet.getExtension("http://jabber.org/protocol/disco#info")!=null ||
                           packet.getExtension("http://jabber.org/protocol/disco#items")!=null ||
                           packet.getExtension("jabber:iq:browse")!=null)
                          component.process(session, packet, discoHandler);
                    }
                    AuthQuery aq=null;
                    aq = (AuthQuery) packet.getExtension("jabber:iq:auth");
                    if (aq!=null) {
                        if (Log.dbgon()) {                            
                            Log.debug("[ComponentPacketDispatcher]: It is indeed an auth query");
                        }                        
                    }
                    
                    // An auth get sends the query back to the component with password and resource
                    // cleared, so it lists the fields to fill in; if RedirectManager redirects the
                    // user, nothing more is sent here.
                    if (packet.getType().equals(InfoQuery.GET) && 
                            aq!=null) {                                                                            
                            String uid = aq.getUsername();
                            if (RedirectManager.redirected(component,uid,packet.getID())) return;
                            
                            aq.setPassword(null);
                            aq.setResource(null);
                            session.sendResult(packet, aq);
                            return;
                        } else if (InfoQuery.SET.equals(packet.getType()) &&
                            aq!=null) {                           
                            StreamDataFactory sdf = session.getDataFactory();
                            BaseUser u=null;
                            String uid = aq.getUsername();
                            String password = aq.getField("password");
                            String digest = aq.getField("digest");
                            String errorText = null;
                            try {
                                // The plain password is tried first. Digest is tried only when
                                // that yields no user, using the server name and this stream's ID
                                // as digest inputs. An exception from either ends the attempt and
                                // keeps its message as the error text.
                                if (password != null) {
                                    u = RealmManager.auth(uid,password);                                    
                                }    
                                if (u == null && digest != null) {
                                    u = RealmManager.digestAuth(uid, 
                                            NMS.getName(), digest, session.getStream().getOutboundContext().getID());
                                }                                                           
                            } catch (Exception e) {
                                u = null;                                
                                // get the error message                                
                                errorText = e.getMessage();
                                Log.printStackTrace(e);                                
                            }
                            if (u != null) {
                                // The authenticated user gets a gatewayed endpoint tied to the
                                // component, with a JID built from the realm user's name and
                                // domain plus the requested resource; the result is sent through
                                // that endpoint and carries its JID.
                                GatewayedEndPoint gep = new GatewayedEndPoint(component, new JID(u.getName(),u.getDomainName(),aq.getResource()), u);
                                if (Log.dbgon()) {                           
                                    Log.debug("About to send result for Authentication "+packet);
                                }                                                         
                                gep.sendResult(packet, null, null , gep.getJID());
                            } else {
                                // On failure the reply is forbidden; errorText is null unless an
                                // exception occurred.
                                session.sendError(packet, PacketError.AUTH, "forbidden", errorText);
                            }
                            return;                            
                        }
                    
                } // end if InfoQuery
                else if (packet instanceof SASLPacket) {
                    if (Log.dbgon()) {
                        Log.debug("[ComponentPacketDispatcher] SASLPacket detected");
                    }
                    // A SASL stanza must name its authentication session. A missing or blank
                    // authSessionId gets a temporary-auth-failure written straight to the stream
                    // with the stanza's ID, and no endpoint is created.
                    String sessionId = packet.getAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE);
                    StreamDataFactory sdf = session.getDataFactory();                    
                    // under component model, component created new sasl endpoint for authentication
                    // remove it after successful authentication
                    if (null == sessionId || 0==sessionId.trim().length()) {
                        if (Log.dbgon()) {
                            Log.debug("[ComponentPacketDispatcher] invalid sessionId : " + sessionId + " , sending error");
                        }                        
                        SASLFailurePacket failure = (SASLFailurePacket) sdf.createElementNode(
                                SASLFailurePacket.NAME, SASLFailurePacket.class);
                        failure.setCondition("temporary-auth-failure");                          
                        failure.setID(packet.getID());
                        try {
                            session.getStream().send(failure);
                        }catch (StreamException stEx) {
                            Log.printStackTrace(stEx);
                        }   
                        return;                       
                    }
                    
                    ComponentSASLEndPoint csep = null;
                    // Get-or-create under the component lock keeps one endpoint per authSessionId
                    // even when two stanzas for the same session arrive together; later SASL steps
                    // and the bind step find it by the same ID.
                    synchronized (component) { 
                        csep = component.getSASLEndPoint(sessionId);
                        if (null == csep) {                            
                            csep = new ComponentSASLEndPoint(component, session, sessionId, sdf, session.getStream());                            
                            component.putSASLEndPoint(csep,sessionId);
                        }
                    }
                    saslHandler.processSASL(csep, packet);  
                    return;
                }  // end SASL packet handling
                
                if (null == from) {  // no from?  Only allow this from authentication session in authSessionId attribute
                    String sessionId = packet.getAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE);  // under component, component created new sasl endpoint for authentication
                    // A non-blank authSessionId on an unavailable presence marks the end of that
                    // authentication attempt. The matching endpoint, if still registered, is
                    // failed, which unregisters it and closes its SASL provider. The presence is
                    // consumed even when no endpoint matches.
                    boolean isSASLAuthTerm = (null != sessionId && 0!=sessionId.trim().length()); 
                    if (isSASLAuthTerm && packet instanceof Presence && Presence.UNAVAILABLE.equals(((Presence)packet).getType()) ) {
                        // authentication session ended; remove the saslendpoint                           
                        ComponentSASLEndPoint csep = null;
                        synchronized (component) { 
                            csep = component.getSASLEndPoint(sessionId);
                            if (null != csep) {  
                                csep.authFailed();
                            } 
                        }
                        return;
                    }
                }
                
                // Final routing mirrors the user-recipient case above: a user sender behind the
                // component gets its own endpoint, and anything else is handled as coming from the
                // component itself.
                if (from != null && from.hasNode() && !from.equals(component.getJID()))  
                    // Has a from which is a node AND it's 
                    // not the component 
                {  
                    // Get the session. If it doesn't exist, create it
                    StreamEndPoint ep  = component.getEndPoint(from, true);                            
                    super.handle(ep, packet);
                    
                } else {                // from is not a node or to the component
                    // component originated packets?  from must be a component
                                        
                    if(from==null){
                        packet.setFrom( session.getJID() );                        
                    }
                    
                    super.handle(component, packet);
                }                
            }    
        }                
        
    } // end handle
    
    private void sendToRemoteSession(RemoteSession rs, StreamEndPoint session, Packet packet) {
        // Nothing is forwarded when the remote session's JID equals the sending session's JID;
        // send failures are logged and not reported back to the sender.
        if (!rs.getJID().equals(session.getJID())) {
            try {
                rs.send(session, packet);
            } catch (StreamException se) {
                Log.printStackTrace(se);
            }
        }
    }
}
