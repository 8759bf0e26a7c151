/*
 * Verifies single sign-on tokens for messaging logins and keeps them alive. verify checks a token
 * with the SSO token manager, confirms it belongs to the given uid, fills in the requested user
 * attributes, and records the token in two tables under the user's fully qualified ID. The
 * listener callback ssoTokenChanged drops those entries for tokens this provider has registered
 * on. refresh uses the uid table to renew a still-recorded token or to report it as invalid.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenEvent;
import com.meltatra.sso.SSOTokenID;
import com.meltatra.sso.SSOTokenListener;
import com.meltatra.sso.SSOTokenManager;
import com.sun.im.identity.util.Auth;
import com.sun.im.provider.Realm;
import com.sun.im.provider.SSOProvider;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import com.sun.im.service.util.StringUtility;

public class DSAMESSOProvider implements SSOProvider, SSOTokenListener {
    /**
     * uid2token maps a fully qualified user ID to its SSOToken, and token2uid maps the token ID
     * string back to that user ID; verify adds both entries together and ssoTokenChanged removes
     * both together.
     */
    Hashtable uid2token = new Hashtable();
    Hashtable token2uid = new Hashtable();
    Realm realm = null;
    boolean usePolicy = false;
    
    public DSAMESSOProvider() {
        realm = RealmManager.getRealm();
        // Decided once, at construction: an IdentityRealm loads attributes itself through its
        // policy path, while any other realm has them read directly from the user entry.
        if (realm instanceof IdentityRealm) {
            usePolicy = true;
        }
    }
    
    /* verify uid and the token,  returns true if authenticated; false otherwise */
    public boolean verify(String uid, String token, Map attributes,  Set attributeNames) {        
        Log.info("Authenticating using Identity Server SSO");
        String userId = "";
        SSOTokenManager manager = null;
        SSOToken ssoToken = null;
        
        try {
            manager = SSOTokenManager.getInstance();           
            ssoToken = manager.createSSOToken(token);            
        } catch (Exception ex) {
            // A token string the manager cannot parse is treated as not being an SSO token, so
            // false lets the caller fall back to password checking instead of signalling an error.
            Log.debug("Unable to create SSOToken - the specified token might be a password.");                
            // do nothing since we don't know if the token is an SSO token or password
            // return false and let auth try the password
            return false;
        }
        
        try {           
            SSOTokenID ssoTokenId = ssoToken.getTokenID();
            if (!manager.isValidToken(ssoToken)) {
               Log.info("[IS-SSO] SSO Validation failed");                  
               return false;                                              
            }
            // The listener is registered as soon as the token is valid, before the uid comparison
            // below.
            ssoToken.addSSOTokenListener(this);                        
                        
            // The fully qualified ID joins the caller's uid to the domain mapped from the token's
            // organization DN; special characters are quoted around the append and unquoted
            // afterwards.
            String localname = StringUtility.getLocalPartFromAddress(uid);            
            String orgDN = Auth.getOrganizationDN(ssoTokenId.toString());
            String domain = RealmManager.getDomainName(orgDN);
            String fquid = StringUtility.appendDomainToAddress(StringUtility.quoteSpecialCharacters(uid),domain);            
            fquid = StringUtility.unquoteSpecialCharacters(fquid);

            AMStoreConnection connection = new AMStoreConnection(ssoToken);             
            userId = ssoToken.getPrincipal().getName();   
            AMUser user = connection.getUser(userId);
            // The directory uid attribute, or the principal name when that attribute is empty,
            // must match either the bare local part or the full uid the caller passed.
            Set u = user.getAttribute("uid");            
            String _uid = userId;
            if (u!=null && !u.isEmpty()) {
                _uid = (String)u.iterator().next();
            }
            if (!_uid.equals(localname) && !_uid.equals(uid)) {
               Log.info("[IS-SSO] uid mismatch: " + _uid + " | " + uid + " | " + localname);
               return false;                
            }
            token2uid.put(ssoTokenId.toString(), fquid);
            uid2token.put(fquid, ssoToken);
            if (Log.dbgon()) {
                    Log.debug("[IS-SSO] Session Created: " + uid);
            }                          
            if (usePolicy) {
                ((IdentityRealm)realm).loadUserAttributes(ssoToken, user, attributes, attributeNames);                
            }                
            else {
                // Attributes go into the caller's map; this path copies the requested attributes
                // and adds the entry's DN under dn.
                attributes.putAll(user.getAttributes(attributeNames));
                attributes.put("dn", user.getDN());
            }               
            return true;
        } catch (Exception e) {
            // Any failure after parsing, such as a directory lookup error, is logged and reported
            // as not verified.
            Log.printStackTrace(e);
        }
        return false;
    }
    
    public void ssoTokenChanged(SSOTokenEvent event) {
        try {
            SSOToken token = event.getToken();
            SSOTokenID tokenId = token.getTokenID();
            // Every token event, whatever its type, removes both mappings, so refresh afterwards
            // reports the user as not found.
            String uid = (String)token2uid.get(tokenId.toString());
            if (uid != null) {
                uid2token.remove(uid);
                token2uid.remove(tokenId.toString());
            }
            Log.info("[IS-SSO] Session Expired: " + uid + " reason=" + event.getType());
                            
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }
    
    /* use AM SDK to renew the token; returns true if the token is still valid  */
    public boolean refresh(String uid) {                
        // The uid must be the fully qualified ID that verify stored, not the bare login name.
        SSOToken token = (SSOToken)uid2token.get(uid);
        if (token != null) {
            try {
                SSOTokenManager manager = SSOTokenManager.getInstance();
                if (manager.isValidToken(token)) {
                        long idleTime = token.getIdleTime(); // in sec
                        long maxIdleTime = token.getMaxIdleTime(); //in min    
                        // Idle time is in seconds and the maximum is in minutes, so both sides are
                        // in seconds after scaling. With a 30-minute maximum, 901 idle seconds
                        // gives 1802 > 1800 and renews, while 900 gives exactly 1800 and does not.
                        // A valid token returns true whether or not it was renewed.
                        if ((idleTime*2) > (maxIdleTime*60)) { //renew once more than half of the max idle time has passed
                            manager.refreshSession(token);
                            if (Log.dbgon()) {
                                 Log.debug("[IS-SSO] Session Refreshed: " + uid);
                            }        
                         }
                    return true;
                 } else {
                    if (Log.dbgon()) {
                        Log.debug("[IS-SSO] Token Invalid: " + uid);
                      }
                     return false;
                 }
            }
            catch (Exception e) {
                 Log.printStackTrace(e);
            }
        } else {
            if (Log.dbgon()) {
                Log.debug("[IS-SSO] Session token not found: " + uid);
            }
	}
        // Reached when no token is recorded for the uid or when an exception occurred.
        return false;
    }
    
    public void open() throws Exception {
    }
    
    public void close() {
    }
}
