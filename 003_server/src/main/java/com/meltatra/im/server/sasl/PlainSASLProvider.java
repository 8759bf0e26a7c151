/*
 * Parses a SASL PLAIN message of the form optional authzid, NUL, authcid, NUL, password, and
 * checks the name and password with RealmManager.auth. The authzid is only logged, never used for
 * authentication. The result is kept in the user field, which getUser and process read afterwards,
 * so handleAuthRequest must run before getUser. process answers status 5 for missing data or a
 * nonzero request status, otherwise 4 when a user was found and 3 when not.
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
 * This class implements the PLAIN mechanism
 */
public class PlainSASLProvider implements SASLServerProvider
{
    /**
     * Holds the outcome of the last request; null means no request yet, a malformed message or
     * failed authentication.
     */
    private BaseUser user = null;

    public PlainSASLProvider(){
    }

    public void handleAuthRequest(byte[] pktData)
    {
        String authzid = "";
        if (Log.dbgon())
            Log.debug("[Sasl] PLAIN mechanism requested");

        // PLAIN BNF:
        // message   = [authzid] UTF8NUL authcid UTF8NUL passwd

        int i=0, j=1;

        if (pktData.length == 0)
        {
            if (Log.dbgon()) Log.debug("[Sasl] malformed PLAIN message");
            setUser(null);
            return;
        }

        // A leading NUL means there is no authzid, so i stays 0 and the name starts at j=1; for
        // "\0bob\0pw" the name becomes "bob" and the password "pw".
        if (pktData[i] != 0)
        {
            while (++i < pktData.length && pktData[i]!=0){}
            if (i >= pktData.length)
            {
                if (Log.dbgon()) Log.debug("[Sasl] malformed PLAIN message");
                setUser(null);
                return;
            }
            // For "a\0bob\0pw" i stops at 1, so the name starts at index 2.
            j=i+1; // uname starts after the NUL

            // extract authzid string
            try {
                authzid = new String(pktData, 0, i, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (Log.dbgon())
                Log.debug("[Sasl] authzid = "+authzid);
        }

        // then extract uname
        while (++i < pktData.length && pktData[i]!=0){}
        // The scan above stops at the second NUL; without one the message has no password field
        // and is rejected.
        if (i >= pktData.length)
        {
            if (Log.dbgon()) Log.debug("[Sasl] malformed PLAIN message");
            setUser(null);
            return;
        }
        String uname = "";
        try {
            uname = new String(pktData, j, i-j, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // finally get passwd
        String password = "";
        try {
            // Everything after the second NUL is the password, so a message ending in NUL gives an
            // empty password.
            password = new String(pktData, i+1, pktData.length-i-1, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // authentication
        BaseUser u=null;
        try
        {
            // Any exception from the realm counts as a failed login, not an error passed to the
            // caller.
            u  = RealmManager.auth(uname, password);
        }
        catch (Exception e)
        {
            if (Log.dbgon()) Log.debug("[Sasl] authentication failed");
            u=null;
            Log.printStackTrace(e);
        }
        setUser(u);
    }

    protected void setUser(BaseUser user){
        this.user = user;
    }

    /**
     * Throws unless the last handleAuthRequest produced a user.
     */
    public CollaborationPrincipal getUser() throws AuthenticationException
    {
        if (null == user) throw new AuthenticationException("auth failed ");
        return user;
    }

    public void close()
    {
    }
    
    /** sets up the implementation */
    public void init() throws SASLProviderException{
    }
    /** processes the request sent by client, and provides a response */
    public void process(SASLData data) throws SASLProviderException{
        if (null == data.getRequestData() || data.getRequestStatus() != 0){
            data.setResponseStatus(5);
            data.setResponseData(null);
            return;
        }
        handleAuthRequest(data.getRequestData());
        data.setResponseData(null);
        data.setResponseStatus((null != user) ? 4 : 3);
    }    
}
