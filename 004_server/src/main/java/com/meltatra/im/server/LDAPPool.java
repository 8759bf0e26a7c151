/*
 * Keeps one process-wide pool of JNDI LDAP contexts, built on the first getDefault call from
 * ServerConfig settings for host, SSL, bind credentials and pool size. Callers take a context with
 * getContext and must hand it back with recycleContext, normally in a finally block, and idle
 * contexts wait in a list until reused. load and save wrap a single read or a single attribute
 * replace in that borrow-and-return pattern, and close shuts down the idle contexts only.
 */
package com.meltatra.im.server;

import com.sun.im.identity.util.Auth;
import com.sun.im.service.util.StringUtility;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Implements pool of LDAP connections.
 *
 */
class LDAPPool {
	private static final String maxContextsName = "iim_ldap.maxconns"; //$NON-NLS-1$

	private static final String usesslConfigName = "iim_ldap.usessl"; //$NON-NLS-1$
	
	private static final String ldapServerConfigName = "iim_ldap.host";  //$NON-NLS-1$
	private static final String ldapUserConfigName = "iim_ldap.usergroupbinddn"; //$NON-NLS-1$
	private static final String ldapPasswordConfigName = "iim_ldap.usergroupbindcred"; //$NON-NLS-1$
	private static final String useIdentityAdminConfigName = "iim_ldap.useidentityadmin";  //$NON-NLS-1$
	/**
	 * Caps the number of idle contexts kept for reuse, not the number in use; the first getDefault
	 * sets it from iim_ldap.maxconns.
	 */
	private static int _maxContexts = 10;

	private static LDAPPool _this;
	
	/**
	 * Set by the first getDefault; getBindDN and getBindPassword return null before then.
	 */
	private static String ldapUserName;
	private static String ldapPassword;
	
	static String getBindDN() {
		return ldapUserName;
	}
	
	static String getBindPassword() {
		return ldapPassword;
	}
	
	/**
	 * Only the first call reads configuration, and later calls return the same instance. A
	 * non-numeric maxconns makes parseInt throw out of this call, leaving _this unset so the next
	 * call tries again.
	 */
	public static synchronized LDAPPool getDefault() {
        Hashtable env = new Hashtable();
		if(_this == null) {

            ServerConfig sc = ServerConfig.getServerConfig();
            String ldapServer = sc.getSetting(ldapServerConfigName, ""); //$NON-NLS-1$
            ldapUserName= sc.getSetting(ldapUserConfigName, ""); //$NON-NLS-1$
            ldapPassword= sc.getSetting(ldapPasswordConfigName, ""); //$NON-NLS-1$
            boolean useIdentityAdminCreds = false;
            try {
                useIdentityAdminCreds = StringUtility.getBoolean(sc.getSetting(useIdentityAdminConfigName));
            } catch (Exception ue) {
                // ignore
            }
            // When iim_ldap.useidentityadmin parses as true, the admin credentials replace the
            // configured bind DN and password; a parse failure leaves the flag false.
            if (useIdentityAdminCreds) {
			    ldapUserName = Auth.getAdminDN();
			    ldapPassword = Auth.getAdminPassword();
            }
    

		boolean usessl = false;
    		try {
                    usessl = StringUtility.getBoolean(sc.getSetting(usesslConfigName, "false")); //$NON-NLS-1$
    		} catch(Exception ue) { //ignore
		}
    		
    		// SSL switches the URL scheme to ldaps and sets the security protocol; either way the
    		// host setting is used exactly as written.
    		if(usessl) {
    			env.put(Context.PROVIDER_URL, "ldaps://" + ldapServer); //$NON-NLS-1$
			env.put(Context.SECURITY_PROTOCOL, "ssl"); //$NON-NLS-1$
    		}
    		else 
    			env.put(Context.PROVIDER_URL, "ldap://" + ldapServer); //$NON-NLS-1$
		
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); //$NON-NLS-1$
		
		// An empty bind DN puts no principal or credentials into the environment.
		if (ldapUserName.length() > 0) {
		        Log.debug("[LDAPPool] binding as " + ldapUserName); //$NON-NLS-1$
		        env.put(Context.SECURITY_PRINCIPAL, ldapUserName);
		        env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
		}
		

		String tmaxContexts = sc.getSetting(maxContextsName);
		if(!(tmaxContexts == null || tmaxContexts.length() == 0))
			_maxContexts = Integer.parseInt(tmaxContexts);
			
			_this = new LDAPPool(env);
		}
		
		return _this;
	}

    /**
     * Idle contexts, guarded by this pool's monitor.
     */
    private LinkedList _dirContexts = new LinkedList();
	private Hashtable env;

    protected LDAPPool(Hashtable env) {
		this.env = env;
	}
    
	/**
	 * Reuses the oldest idle context if one exists, otherwise opens a new one outside the lock, so
	 * a caller never waits and the number of contexts in use has no bound. Connection errors are
	 * logged and rethrown wrapped in a plain Exception.
	 */
	DirContext getContext() throws Exception {
		DirContext dc = null;
		synchronized (this) {
			if (_dirContexts.size() > 0) {
				return (DirContext) _dirContexts
						.remove(0);				
			}
		}
		try {
			Log.debug("LDAPPool] creating a new context"); //$NON-NLS-1$
			return new InitialDirContext(env);
		} catch (Exception e) {
			Log.error("[LDAPGroupChatStorage] Connection error " + e); //$NON-NLS-1$
			throw new Exception(e);
		}
	}

	/**
	 * Null is ignored, which lets a caller recycle a context it set to null after closing it.
	 * Below the cap the context is queued for reuse; at the cap it is closed and any close error
	 * is ignored.
	 */
	synchronized void recycleContext(DirContext dc) {
		if(dc == null)
			return;

		synchronized (this) {
			if (_dirContexts.size() < _maxContexts) {
				_dirContexts.add(dc);
				return;
			}
		}
		try {
			dc.close();
		} catch (Exception ee) {/* Ignore */}
	}
    
	/**
	 * Copies and clears the idle list under the lock, then closes the contexts outside it;
	 * contexts in use are not touched and can still be recycled afterwards.
	 */
	void close() {
        List copy;
        synchronized(this) {
            copy = (List)_dirContexts.clone();
            _dirContexts.clear();
        }
        for(Iterator i = copy.iterator(); i.hasNext();) {
            DirContext dc = (DirContext)i.next();
            try {
                dc.close();
            } catch(Exception e) {
                Log.warning("[LDAP] exception closing all ldap contexts " + e); //$NON-NLS-1$
            }
        }
	}

	/**
	 * Any failure, a missing entry included, comes back as null, so callers cannot tell an absent
	 * entry from an error.
	 */
	Attributes load(String dn) throws Exception {
		DirContext dc = getContext();
		try {
			return dc.getAttributes(dn);
		} catch (Exception e) {
			return null;
		} finally {
			recycleContext(dc);
		}
	}
    
    /**
     * Each attribute is replaced as a whole. A String gives one value and a Set gives one value
     * per element. An empty Set is skipped, leaving that attribute unchanged. Failures are logged
     * and thrown.
     */
    protected void save(String dn, Map attrMap) throws Exception {
		// A value that is neither a String nor a Set, null included, produces an attribute with no
		// values, which a replace then removes from the entry.
		BasicAttributes attrs = new BasicAttributes();
        for (Iterator iter = attrMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            BasicAttribute attribute = new BasicAttribute((String)entry.getKey());
            Object value = entry.getValue();
            if(value instanceof String)
            	attribute.add(value);
            else if(value instanceof Set) {
            	for(Iterator valueIterator = ((Set) value).iterator(); valueIterator.hasNext();) {
            		attribute.add(valueIterator.next());
            	}
            	if(attribute.size() <=0)
            		continue;
            } 
            attrs.put(attribute);
        }
		DirContext dc = getContext();
		
		try {
			// All collected attributes are replaced in a single modify request.
			dc.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrs);
		} catch (Exception e) {
			Log.error("[LDAPPool] save " + dn + " failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$
			throw e;
		} finally {
			recycleContext(dc);
		}
	}

}
