/*
 * Holds the state of one user's SASL authentication carried over a component's stream, identified
 * by the authSessionId the component supplies. The dispatcher creates it and registers it with the
 * component, and the SASL and bind handlers then drive it through the SASLEndPoint methods. Until
 * bindSession runs, replies go out through the component's own session or stream; afterwards they
 * go through the GatewayedEndPoint created for the bound user. A failed authentication or a bind
 * removes it from the component, so its session ID no longer resolves to it.
 */
package com.meltatra.im.server;

import com.sun.im.provider.SASLServerProvider;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

/**
 * SASL endpoint used while a user authenticates through a component.
 */
public class ComponentSASLEndPoint implements SASLEndPoint {
    private SASLServerProvider provider;
    private StreamDataFactory sdf;
    private Stream stream;
    private boolean denyJabberAuth;   
    private boolean saslAuthenticating;    
    private BaseUser user;
    /**
     * Guard flag for acquireSASLLock and releaseSASLLock; it is not reentrant, so a second acquire
     * without a release throws.
     */
    private boolean saslLocked = false;
    private StreamEndPoint parentSession;
    /**
     * Null until bindSession runs; while it is null, replies fall back to parentSession or to the
     * raw stream.
     */
    private StreamEndPoint ourEndPoint;
    private XMPPComponentSession component;
    private String sessionId;
        
    public ComponentSASLEndPoint(XMPPComponentSession component, StreamEndPoint parentSession, String sessionId, StreamDataFactory sdf, Stream stream) {                
        this.parentSession = parentSession;
        this.sessionId = sessionId;
        this.component = component;        
        this.sdf = sdf;
        this.stream = stream;    
    }
    
    public SASLServerProvider getSASLProvider() {
        return provider;
    }
    public void setSASLProvider(SASLServerProvider provider) {
        this.provider = provider;
    }            
    public StreamDataFactory getDataFactory() { return sdf; }    
    public Stream getStream() { return stream; }        
    public void setDenyJabberAuth(boolean denyJabberAuth) { this.denyJabberAuth = denyJabberAuth; }    
    public void setSASLAuthenticating(boolean saslAuthenticating) { this.saslAuthenticating = saslAuthenticating; }
    
    public void acquireSASLLock() throws IllegalStateException {        
        synchronized (this) {
            if (saslLocked) 
                throw new IllegalStateException("Already locked");
            saslLocked = true;
        }
    }
    
    public void releaseSASLLock() throws IllegalStateException {        
        synchronized (this) {
            if (!saslLocked) 
                throw new IllegalStateException("Not locked");
            saslLocked = false;
        }
    }                
    
    public void setUser(BaseUser user) {        
        this.user = user;
    }                    
    
    public BaseUser getUser() { return user; }    
    
    public void saslAuthSuccess() {
    }    
    
    /**
     * Authentication is judged only by whether a user has been set, not by the SASL provider's
     * state.
     */
    public boolean isAuthenticated() { return (getUser() != null); }        
    
    public void sendError(Packet packet, PacketError.Type type, String condition, String text) {
        if(null!=ourEndPoint) ourEndPoint.sendError(packet, type, condition, text);
        else parentSession.sendError(packet, type, condition, text);
    }
    
    public void sendResult(Packet packet, StreamElement query) {
        if(null!=ourEndPoint) ourEndPoint.sendResult(packet, query);
        else parentSession.sendResult(packet, query);
    }
    
    /**
     * Checked and set under the component lock, so repeated unregister calls remove the table
     * entry only once.
     */
    private boolean unregistered = false;
    public void unregister() {
        synchronized(component){
            if(!unregistered){
                component.removeSASLEndPoint(this, sessionId);
                unregistered = true;
            }
        }
    }

    public void bindSession(JID jID, BaseUser baseUser) {
        unregister(); // remove this from the component to avoid being found accidentally
        // From here on, sendError, sendResult and sendNow go through the bound user's gatewayed
        // endpoint.
        GatewayedEndPoint gep = new GatewayedEndPoint(component,jID, baseUser);
        ourEndPoint=gep;
    }
    
    // close the sasl provider
    protected synchronized void closeSASLProvider() {        
        // Clearing the reference turns a second close into a no-op; authSuccess and authFailed
        // both call this.
        if (null != provider) {
            provider.close();
            provider=null;            
        }
    }    
            
    public void authFailed() {
        Log.debug("Session["+this+"] authFailed - " + getUser());        
        unregister(); // take it out of the Component
        closeSASLProvider();
    }
    
    /**
     * Unlike authFailed, success leaves the endpoint registered, so the following bind stanza can
     * still find it by session ID.
     */
    public void authSuccess() {
        Log.debug("Session["+this+"] succeeded - " + getUser());
        closeSASLProvider();        
    }    
    
    // sends toSend under the id of packet
    public boolean sendNow(Packet packet,Packet toSend, boolean success) throws StreamException {
        // The reply takes the triggering stanza's ID, and the success flag is not consulted.
        // Without a bound endpoint, the reply is written to the stream and true is returned.
        toSend.setID(packet.getID());
        if(null!=ourEndPoint) return ourEndPoint.sendNow(toSend);
        else getStream().send(toSend);
        return true;
    }        
}
