/*
 * Implements the server side of the SASL PLAIN mechanism. process accepts a request that has data
 * and status 0, and handleAuthRequest splits its bytes into an optional authzid, a user name and a
 * password. RealmManager.auth turns the name and password into a BaseUser. The result is kept in
 * the user field, which sets the response status in process and decides whether a later getUser
 * call returns a principal or throws.
 */
package com.meltatra.im.server.sasl;

import com.meltatra.im.server.BaseUser;
import com.meltatra.im.server.Log;
import com.meltatra.im.server.RealmManager;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationPrincipal;

import java.io.UnsupportedEncodingException;

import com.sun.im.service.SASLData;
import com.sun.im.service.SASLProviderException;

/**
 * Handles Plain authentication.
 *
 */
public class PlainSASLProvider implements SASLServerProvider {
    
    /**
     * Holds the outcome of the last handled request; null means that login failed or that no
     * request has been handled yet.
     */
    private BaseUser user = null;
    
    /** Creates a new instance of PlainSASLProvider */
    public PlainSASLProvider() {
    }
    
    /**
     * Handle the plain auth request.
     */
    public void handleAuthRequest(byte[] pktData) {
        String authzid = "";
        String uname;
        String password;
        int i;
        
        if (Log.dbgon()) {
            Log.debug("[Sasl] PLAIN mechanism requested");
        }
        
        i = 0;
        // ka is where the user name starts; it stays 1 when the message begins with NUL and so
        // carries no authzid.
        int ka = 1;
        if (pktData.length == 0) {
            handleMalformedRequest();
            return;
        }
        if (pktData[i] != 0) {
            // message starts with an authzid terminated by NUL
            while (i < pktData.length && pktData[i] != 0)
                i++;
            if (i >= pktData.length) {
                handleMalformedRequest();
                return;
            }
            // The user name starts just after the NUL that ends the authzid.
            ka = i+1;
            try {
                authzid = new String(pktData, 0, i, "US-ASCII");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (Log.dbgon()) {
                Log.debug("[Sasl] authzid = " + authzid);
            }
        }
        // Steps past the NUL at i and scans for the next NUL, which ends the user name; for
        // "\0bob\0pw" this stops at i=4, so uname is read from offset 1 with length 3, giving
        // "bob".
        do {
            i++;
        } while (i < pktData.length && pktData[i] != 0);
        // Without a second NUL there is no password field, so the request is rejected.
        if (i >= pktData.length) {
            handleMalformedRequest();
            return;
        }
        try {
            uname = new String(pktData, ka, i - ka, "US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            uname = "";
            e.printStackTrace();
        }
        
        try {
            // Java evaluates arguments left to right, so the offset is i+1 and the length uses the
            // incremented i; in the example the offset is 5 and the length is 7-5=2, giving "pw".
            password = new String(pktData, i+=1, pktData.length - i, "US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            password = "";
            e.printStackTrace();
        }
               
        BaseUser u;
        try {
            u = RealmManager.auth(uname, password);
        }
        catch (Exception e) {
            if (Log.dbgon()) {
                Log.debug("[Sasl] authentication failed");
            }
            // Any exception from the realm counts as a failed login and clears the user.
            u = null;
            Log.printStackTrace(e);
        }
        setUser(u);
    }

    private void handleMalformedRequest() {
        if (Log.dbgon()) {
            Log.debug("[Sasl] malformed PLAIN request");
        }
        setUser(null);
    }

    protected void setUser(BaseUser user) {
        this.user = user;
    }
    
    
    /**
     * @return CollaborationPrincipal corresponding to the user.
     * @throws AuthenticationException if auth went wrong somehow
     */
    public CollaborationPrincipal getUser()    throws AuthenticationException {
        // A null user, whether from a failure or from no request yet, is reported as an
        // AuthenticationException.
        if (null == user)
            throw new AuthenticationException("auth failed ");
        return user;
    }
    
    public void close() {
    }
    
    public void init() throws SASLProviderException {
    }
    
    public void process(SASLData data) throws SASLProviderException {
        // Only a request with data and status 0 is parsed. The response carries no data, and its
        // status is 4 when a user was resolved and 3 otherwise.
        if (null != data.getRequestData() && 0 == data.getRequestStatus()) {
            handleAuthRequest(data.getRequestData());
            data.setResponseData(null);
            data.setResponseStatus((null != user) ? 4 : 3);
        } else {
            data.setResponseStatus(5); // sasl protocol error
            data.setResponseData(null);
        }
    }
}
