/*
 * Reads user rosters from an LDAP directory and yields a UserRoster for each user entry whose
 * roster attribute parses into a non-empty list. The constructor turns server configuration into a
 * JNDI environment (server URL, optional SSL, bind credentials) and an object-class filter.
 * userRosters opens a directory context, runs one subtree search and returns a lazy enumeration
 * over the results. hasMoreElements reads and parses the next result and holds it for nextElement.
 * The search results and the context are closed through release when the results run out or the
 * parser cannot be set up.
 */
package com.sun.im.tools.redirect;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;
import com.sun.im.identity.util.Auth;
import com.sun.im.service.util.StringUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LDAPRosterProvider implements RosterProvider {
    
    private String _serverDomainName;
    private Hashtable _ldapEnv;
    private String _uidAttr;
    private String _searchBase;
    /**
     * Concatenation of (objectclass=...) terms, filled by the constructor; userRosters wraps it in
     * an AND together with the roster presence test.
     */
    private String _userClassFilter = "";
    
    private static final String LDAP_USE_SSL = "iim_ldap.usessl";
    private static final String LDAP_SERVER = "iim_ldap.host";
    
    private static final String LDAP_USER = "iim_ldap.usergroupbinddn";
    private static final String LDAP_PASSWORD = "iim_ldap.usergroupbindcred";
    private static final String LDAP_USE_IDENTITY_ADMIN = "iim_ldap.useidentityadmin";
    private static final String ROSTER_ATTRIBUTE = "sunimuserroster";
    private static final String UID_ATTRIBUTE    = "iim_ldap.useruidattr";
    private static final String UID_ATTRIBUTE_DEFAULT = "uid";
    private static final String SEARCH_BASE      = "iim_ldap.searchbase";
    private static final String USER_CLASS       = "iim_ldap.userclass";
    private static final String USER_CLASS_DEFAULT = "inetOrgPerson";
    
    public LDAPRosterProvider() {
        _serverDomainName = RedirectTableGenerator.getServerDomainName();
        _ldapEnv = new Hashtable();
        ServerConfig sc = ServerConfig.getServerConfig();
        _uidAttr = sc.getConfigValue(UID_ATTRIBUTE, UID_ATTRIBUTE_DEFAULT);
        Log.debug(UID_ATTRIBUTE + " : " + _uidAttr);
        _searchBase = sc.getConfigValue(SEARCH_BASE, "");
        Log.debug(SEARCH_BASE + " : " + _searchBase);
        String userClasses = sc.getSetting(USER_CLASS, USER_CLASS_DEFAULT);
        // The comma-separated classes are lowercased and each becomes its own term, e.g.
        // inetOrgPerson,foo gives (objectclass=inetorgperson)(objectclass=foo).
        StringTokenizer st = new StringTokenizer(userClasses,",");
        ArrayList userClassesList = new ArrayList();
        
        while (st.hasMoreTokens()) {
            userClassesList.add(st.nextToken().toLowerCase());
        }
        
        Log.debug("User classes : " + userClassesList);
        
        for (int i = 0; i < userClassesList.size(); i++) {
            _userClassFilter += "(objectclass=" + userClassesList.get(i) + ")";
        }
        
        
        String ldapServer = sc.getConfigValue(LDAP_SERVER, "");
        Log.debug(LDAP_SERVER + " : " + ldapServer);
        
        String ldapUserName = sc.getConfigValue(LDAP_USER, "");
        Log.debug(LDAP_USER + " : " + ldapUserName);
        
        String ldapPassword = sc.getConfigValue(LDAP_PASSWORD,"");
        
        boolean useIdentityAdminCreds = false;
        try {
            // A missing or unparsable setting leaves this false, so the configured bind DN and
            // password stay in use.
            useIdentityAdminCreds = StringUtility.getBoolean(sc.getSetting(LDAP_USE_IDENTITY_ADMIN));
        } catch (Exception ue) {
            // Dont care
        }
        Log.debug(LDAP_USE_IDENTITY_ADMIN + " : " + useIdentityAdminCreds);
        if (useIdentityAdminCreds) {
            // When enabled, the identity admin DN and password replace the iim_ldap bind
            // credentials.
            ldapUserName = Auth.getAdminDN();
            ldapPassword = Auth.getAdminPassword();
        }
        boolean usessl = false;
        try {
            usessl = StringUtility.getBoolean(sc.getSetting(LDAP_USE_SSL,"false"));
        } catch (Exception ue) {
            // Dont care
        }
        Log.debug(LDAP_USE_SSL + " : " + usessl);
        if (usessl) {
            // iim_ldap.host is placed directly after the scheme, so a host:port value also selects
            // the port.
            _ldapEnv.put(Context.PROVIDER_URL, "ldaps://" + ldapServer);
            _ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");
        } else {
            _ldapEnv.put(Context.PROVIDER_URL, "ldap://" + ldapServer);
        }
        _ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Credentials are added only when a bind DN is known; otherwise the environment carries no
        // principal or password.
        if (ldapUserName.length() > 0) {
            _ldapEnv.put(Context.SECURITY_PRINCIPAL, ldapUserName);
            _ldapEnv.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        }
        // Asks the JNDI LDAP provider to deliver search results in batches of 500.
        _ldapEnv.put("java.naming.batchsize", "500");
    }
    
    public Enumeration userRosters() {
        SearchControls con = new SearchControls();
        con.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only the roster and uid attributes are fetched, for every matching entry in the whole
        // subtree under the search base.
        con.setReturningAttributes(new String[] {ROSTER_ATTRIBUTE,_uidAttr});
        NamingEnumeration ne = null;
        InitialDirContext ctx = null;
        try {
            ctx = new InitialDirContext(_ldapEnv);
            // With the default class this becomes
            // (&(objectclass=inetorgperson)(sunimuserroster=*)), which matches entries having all
            // configured classes and some roster value.
            String searchFilter ="(&" +_userClassFilter + "("+ROSTER_ATTRIBUTE + "=*))";
            Log.debug("Search filter used for retreiving users with rosters " +searchFilter);
            ne = ctx.search(_searchBase, searchFilter,con);
        } catch (NamingException ex) {
            // On failure ne stays null and a context that was opened is closed here; the
            // enumeration below then starts in the fatal state and reports no elements.
            Log.debug("Error " + ex + "  while attempting to search");
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    Log.debug("Error " + e + " while closing the directory context");
                }
            }
        }
        
        final NamingEnumeration enu = ne;
        final InitialDirContext dirCtx = ctx;
        
        return new Enumeration() {
            
            // True from the start when the search failed, and later set by release, so further
            // calls return false without touching closed results.
            boolean _fatalError = enu == null;
            
            UserRoster _userRoster = null;
            
            public boolean hasMoreElements() {
                if (_fatalError) {
                    return false;
                }
                while (enu.hasMoreElements()) {
                    SearchResult  si = null;
                    try {
                        // A result that cannot be read is logged and skipped, and the loop tries
                        // the next one.
                        si = (SearchResult) enu.next();
                    } catch (NamingException e) {
                        Log.debug("Error " + e + " while iterating the search result");
                        continue;
                    }
                    Attributes attrs = si.getAttributes();
                    Attribute attribUid = attrs.get(_uidAttr);
                    Attribute attribRoster = attrs.get(ROSTER_ATTRIBUTE);
                    if ((attribUid == null) || (attribRoster == null)) {
                        Log.warning("Error attribUid " + attribUid + " attribRoster " + attribRoster + " is null");
                        continue;
                    }
                    String uid = null;
                    String rosterxml = null;
                    try {
                        // get returns the first value of each attribute, so only one uid and one
                        // roster value per entry are used.
                        uid = (String)attribUid.get();
                        rosterxml = (String)attribRoster.get();
                    } catch (NamingException e) {
                        Log.debug("Error " + e + " while reading attributes");
                    } catch (NoSuchElementException e) {
                        Log.debug("Error " + e + " while reading attributes");
                    }
                    if ((uid == null) || (rosterxml == null)) {
                        Log.warning("Error  uid " + uid + " rosterxml " + rosterxml +" attribute is null ");
                        continue;
                    }
                    String roster[] = null;
                    try {
                        // SAX and IO errors leave roster null and skip only this user; a parser
                        // configuration error ends the whole enumeration.
                        roster = RedirectTableGenerator.parseRoster(rosterxml);
                    } catch (ParserConfigurationException e) {
                        Log.error("Error " + e + " while trying to parse");
                        _fatalError = true;
                        release();
                        return false;
                    } catch (SAXException e) {
                        Log.debug("Error " + e + " while parsing " +uid);
                    } catch (IOException e) {
                        Log.debug("Error " + e + " while parsing " +uid);
                    }
                    if (roster == null ||  roster.length <= 0) {
                        // Invalid roster?
                        continue;
                    }
                    String jid = uid + "@" + _serverDomainName;
                    _userRoster = new UserRoster(jid, roster);
                    // The results stay open between calls, and the next hasMoreElements resumes
                    // reading from enu.
                    return true;
                }
                // Running out of results closes them and the context, and later calls then return
                // false at once.
                release();
                return false;
            }
            
            // Closes the search results and the directory context; the enumeration then stays empty.
            private void release() {
                _fatalError = true;
                try {
                    enu.close();
                } catch (NamingException e) {
                    Log.debug("Error " + e + " while closing the search result");
                }
                try {
                    dirCtx.close();
                } catch (NamingException e) {
                    Log.debug("Error " + e + " while closing the directory context");
                }
            }
            
            public Object nextElement() {
                // Throws unless a preceding hasMoreElements returned true; clearing the field
                // means each found roster is returned once.
                if (_userRoster == null) {
                    throw new NoSuchElementException();
                }
                UserRoster temp = _userRoster;
                _userRoster = null;
                return temp;
            }
        };
        
    }
    
}
