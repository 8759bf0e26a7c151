package com.sun.im.identity.util;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.security.AdminDNAction;
import com.sun.identity.security.AdminPasswordAction;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Provides a way for the client to get the SSO token for a user.
 */

public class Auth {
    /**
     * isServicesAssigned needs both names among the user's assigned services; matching is exact
     * and case-sensitive.
     */
    static String IM_SERVICE = "SunIM";
    static String PRESENCE_SERVICE = "SunPresence";
    /*
     * Adds uid and passwd to the callback array if the corresponding
     * callback is NameCallback and PasswordCallback
     */
    private static void addLoginCallbackMessage(Callback callback[],
        String uid, String pwd) throws UnsupportedCallbackException {
        // Any exception is swallowed. A null pwd throws at toCharArray, leaving that callback and
        // all later ones unfilled. Other callback types are left untouched.
        int i = 0;
        try {
            for (i = 0; i < callback.length; i++) {
                if (callback[i] instanceof NameCallback) {
                    NameCallback name = (NameCallback) callback[i];
                    name.setName(uid);
                } else if (callback[i] instanceof PasswordCallback) {
                    PasswordCallback password = (PasswordCallback) callback[i];
                    password.setPassword(pwd.toCharArray());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the SSOToken upon successful login
     *
     * @param authName The organization DN to authenticate against
     * @param uid The uid of the user to login
     * @param pwd password
     */
    public static SSOToken getSSOToken(String authName, String uid,
        String pwd) throws UnsupportedCallbackException, LoginException,
        Exception {
     
        AuthContext login = null;
      
        try {
            // A LoginException while creating the context or starting login yields null, not an
            // exception.
            login = new AuthContext(authName);
            login.login();
        } catch (LoginException ex) {
            return null;  // Login fails
        }
        Callback[] callbacks = null;
        // Only one round of requirements is answered. If the module still wants more, the status
        // check below returns null.
        if (login.hasMoreRequirements()) {
            
            callbacks = login.getRequirements();
                
            if (callbacks != null) {
                addLoginCallbackMessage(callbacks, uid, pwd);
                login.submitRequirements(callbacks);
            }
        }

        if (login.getStatus() != AuthContext.Status.SUCCESS) {
            return null;  // Login fails
        }
        return login.getSSOToken();
        } 

    /**
     * Principal built from a DN alone. equals compares name with o.toString(), so another
     * MyPrincipal or a plain String with the same text counts as equal. hashCode agrees because it
     * also uses name.
     */
    static class MyPrincipal implements Principal {
        String name;
        MyPrincipal(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
        public String toString() {
            return name;
        }
        public boolean equals(Object o) {
            if ( o == null ) {
                return false;
            }
            return o.toString().equals(name);
        }
        public int hashCode() {
            return name.hashCode();
        }
    }

    /**
     * Gets a store connection for the given admin user
     * @return connection.
     */
    public static AMStoreConnection getAdminStoreConnection(
            String adminDN, String password)
            throws SSOException {

        SSOTokenManager manager = SSOTokenManager.getInstance();
        // The token is created straight from the DN and password, without an AuthContext login
        // sequence.
        SSOToken token = manager.createSSOToken(new MyPrincipal(adminDN),
                password);
        return new AMStoreConnection(token);
    }

     /**
     * Returns the admin store connection by privileged calls.
     *
     * @return AMStoreConnection for the admin.
     */
    public static AMStoreConnection getAdminStoreConnection()
        throws SSOException {

        return getAdminStoreConnection(getAdminDN(), getAdminPassword());
    }

    /**
     * Returns the administrator DN.
     *
     * @return Administrator DN
     */
    public static String getAdminDN() {
        // doPrivileged runs the lookup with this code's own permissions, so the result does not
        // depend on the permissions of code further up the call stack.
        return (String) AccessController.doPrivileged(
                new AdminDNAction());
    }

    /**
     * Returns the administrator password.
     *
     * @return Administrator Password
     */
    public static String getAdminPassword() {
        return (String) AccessController.doPrivileged(
                new AdminPasswordAction());
    }

    /**
     * Returns a identity SSO token for the specified user
     * @param adminDN user to authenticate
     * @param password password of the user
     * @return SSO token
     * @exception SSOException SSO Error
     */
    public static SSOToken getAdminSSOToken(String adminDN, String password)
        throws SSOException {
        SSOTokenManager ssoManager = SSOTokenManager.getInstance();
        return ssoManager.createSSOToken(
                    new MyPrincipal(adminDN), password);
    }

    /**
     * Returns a identity SSO token for the administrator
     * @return SSO token
     * @exception SSOException SSO Error
     */
    public static SSOToken getAdminSSOToken()
        throws SSOException {
        SSOTokenManager ssoManager = SSOTokenManager.getInstance();
        return ssoManager.createSSOToken(
                    new MyPrincipal(getAdminDN()), getAdminPassword());
    }

    /**
     * Interprets the specified SSO token and determines the
     * organization DN of its user.
     *
     * @param tokenStr SSO token string
     * @return the organization DN
     */
    public static String getOrganizationDN(String tokenStr) {
        try {
            // Create a user store connection
            SSOTokenManager manager = SSOTokenManager.getInstance();
            // Any failure, such as an invalid token string or an unknown user, returns null.
            SSOToken token = manager.createSSOToken(tokenStr);
            AMStoreConnection stConn = new AMStoreConnection(token);

            // Get the user object from the core data store
            String uid = token.getPrincipal().getName();
            AMUser user = stConn.getUser(uid);
            return user.getOrganizationDN();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only when both PRESENCE_SERVICE and IM_SERVICE are assigned; a null set gives false.
     */
    public static boolean isServicesAssigned(AMUser user)
            throws AMException, SSOException {
        boolean im = false;
        boolean presence = false;
        Set assigned = user.getAssignedServices();
        if (assigned != null) {
            Iterator it = assigned.iterator();
            while (it.hasNext()) {
                String service = (String)it.next();
                if (service.equals(PRESENCE_SERVICE)) {
                    presence = true;
                }
                if (service.equals(IM_SERVICE)) {
                    im = true;
                }
            }
        }
        if (presence && im) {
            return true;
        }
        return false;
    }
}
