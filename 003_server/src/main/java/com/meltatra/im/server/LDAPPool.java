/*
 * Keeps one lazily created pool of JNDI LDAP directory contexts, configured from server settings.
 * getDefault reads the host, SSL flag, referral mode, bind credentials and context cap once and
 * builds the connection environment. getContext hands out a free context, creates one under the
 * cap, or waits on the free list. recycleContext returns a context and wakes a waiter, and
 * destroyContext drops a broken one. load and save wrap a single read or replace in that borrow
 * and return cycle. The pool instance guards _contexts, while _freeContexts is its own monitor,
 * and recycleContext takes them in that order.
 */
package com.meltatra.im.server;

import com.sun.im.identity.util.Auth;
import com.sun.im.provider.RealmException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import com.sun.im.service.util.StringUtility;

class LDAPPool {

	private static final String maxContextsName = "iim_ldap.maxconns";

	private static final String usesslConfigName = "iim_ldap.usessl";

	private static final String ldapServerConfigName = "iim_ldap.host";

	private static final String ldapUserConfigName = "iim_ldap.usergroupbinddn";

	private static final String ldapPasswordConfigName = "iim_ldap.usergroupbindcred";

	private static final String useIdentityAdminConfigName = "iim_ldap.useidentityadmin";

	private static final String referralConfigName = "iim_ldap.referral";

	/**
	 * Cap on live contexts; getDefault replaces this default of 20 with iim_ldap.maxconns when
	 * that setting is present.
	 */
	private static int _maxContexts = 20;

	private static LDAPPool _this;

	/**
	 * Static and filled in only by the first getDefault call, so getBindDN and getBindPassword
	 * return null before then.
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
	 * Referral mode passed as Context.REFERRAL when iim_ldap.referral is not configured.
	 */
	private static String _referral_handling = "follow";

	private Hashtable env;

	/**
	 * Idle contexts, taken from the head with remove(0); also the monitor that waiting borrowers
	 * sleep on.
	 */
	private LinkedList _freeContexts = new LinkedList();

	/**
	 * Every context created and not yet destroyed; its size is what counts against _maxContexts.
	 */
	private HashSet _contexts = new HashSet();

	public static synchronized LDAPPool getDefault() {
		// Built on every call, but only used on the first one, when the singleton is created.
		Hashtable env = new Hashtable();
		if (_this == null) {
			ServerConfig sc = ServerConfig.getServerConfig();
			String ldapServer = sc.getSetting(ldapServerConfigName, "");
			ldapUserName = sc.getSetting(ldapUserConfigName, "");
			ldapPassword = sc.getSetting(ldapPasswordConfigName, "");
			boolean useIdentityAdminCreds = StringUtility.getBoolean(sc
					.getSetting(useIdentityAdminConfigName, "false"), false);
			// The identity admin flag overrides the configured bind DN and password with the ones
			// from Auth.
			if (useIdentityAdminCreds) {
				ldapUserName = Auth.getAdminDN();
				ldapPassword = Auth.getAdminPassword();
			}
			boolean usessl =
				StringUtility.getBoolean(sc.getSetting(usesslConfigName,
						"false"), false);
			if (usessl) {
				env.put("java.naming.provider.url", "ldaps://" + ldapServer);
				env.put(Context.SECURITY_PROTOCOL, "ssl");
			} else
				env.put("java.naming.provider.url", "ldap://" + ldapServer);

			String referral =
				sc.getSetting(referralConfigName, _referral_handling);
			env.put(Context.REFERRAL, referral);

			env
				.put("java.naming.factory.initial",
					"com.sun.jndi.ldap.LdapCtxFactory");
			// With an empty bind DN, no principal or credentials go into the environment.
			if (ldapUserName.length() > 0) {
				if (Log.dbgon())
					Log.debug("[LDAPPool] binding as " + ldapUserName);
				env.put(Context.SECURITY_PRINCIPAL, ldapUserName);
				env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
			}
			_maxContexts = sc.getIntegerValue(maxContextsName, _maxContexts);
			_this = new LDAPPool(env);
		}

		return _this;
	}

	private LDAPPool(Hashtable env) {
		this.env = env;
	}

	/**
	 * Up to four timed waits of 10 seconds each before giving up: niter is 0, 1 and 2 on the first
	 * three checks, which pass, and reaches 3 on the fourth, which throws RealmException.
	 */
	DirContext getContext() throws Exception {
		DirContext dc = null;
		int niter = 0;
		synchronized (_freeContexts) {
			if (_freeContexts.size() > 0)
				return (DirContext) _freeContexts.remove(0);
		}
		while (dc == null) {
			if (_maxContexts <= _contexts.size()) {
				// can't create more contexts

				synchronized (_freeContexts) {
					if (_freeContexts.size() <= 0) {
						try {
							_freeContexts.wait(10000);
						} catch (Exception e) {
						}
						if (_freeContexts.size() > 0)
							return (DirContext) _freeContexts.remove(0);
						if (niter++ > 2) {
							Log.warning("[LDAPPool] failed to get context");
							throw new RealmException(
								"[LDAPPool] could not find a context");
						}
						Log
							.warning("[LDAPPool] desperately waiting for a new ldap context; contexts created so far: "
								+ _contexts.size());

						continue;
					}
					dc = (DirContext) _freeContexts.remove(0);
				}
			} else {
				// create a new context

				if (Log.dbgon())
					Log.debug("[LDAPPool] creating a new context");
				// The connection is opened outside the lock, so the cap is checked again once the
				// lock is held; if other threads filled it meanwhile, this context is closed and
				// the loop retries.
				dc = new InitialDirContext(env);
				synchronized (this) {
					if (_contexts.size() < _maxContexts)
						_contexts.add(dc);
					else {
						try {
							dc.close();
						} catch (Exception ce) {
						}
						dc = null;
					}
				}
			}
		}
		return dc;
	}

	void recycleContext(DirContext dc) {
		if (dc == null)
			return;
		synchronized (this) {
			// Contexts that were destroyed, or cleared by close, are not in the set and are not
			// returned to the free list.
			if (!_contexts.contains(dc))
				return;
			synchronized (_freeContexts) {
				_freeContexts.add(dc);
				_freeContexts.notify();
			}
		}
	}

	/**
	 * Closes every created context, including ones still lent out, and logs each close failure
	 * without stopping.
	 */
	synchronized void close() {
		DirContext dc;
		Iterator i = _contexts.iterator();
		while (i.hasNext()) {
			dc = (DirContext) i.next();
			try {
				dc.close();
			} catch (Exception e) {
				Log.warning("[LDAP] exception closing ldap context - " + e);
			}
		}
		_contexts.clear();
		synchronized (_freeContexts) {
			_freeContexts.clear();
		}
	}

	/**
	 * Returns the entry's attributes, or null when the DN does not exist; in that case the context
	 * is still usable and goes back to the pool. Other failures destroy the context and surface as
	 * RealmException.
	 */
	Attributes load(String dn) throws Exception {
		DirContext dc = null;
		try {
			dc = getContext();
			Attributes a = dc.getAttributes(dn);
			recycleContext(dc);
			return a;
		} catch (NameNotFoundException nnfe) {
			recycleContext(dc);
			return null;
		} catch (RealmException re) {
			if (dc != null)
				destroyContext(dc);
			throw re;
		} catch (Exception e) {
			if (dc != null)
				destroyContext(dc);
			throw new RealmException(e);
		}
	}

	/**
	 * A String value gives a one-valued attribute and a Set gives a multi-valued one. An empty Set
	 * is skipped, so that attribute is left untouched. Any other value type adds an attribute with
	 * no values, and REPLACE_ATTRIBUTE then removes it.
	 */
	protected void save(String dn, Map attrMap) throws Exception {
		Attribute a;
		BasicAttributes attrs = new BasicAttributes();

		Iterator iter = attrMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			a = new BasicAttribute((String) entry.getKey());
			Object o = entry.getValue();
			if (o instanceof String) {
				a.add(o);
			} else if (o instanceof Set) {
				Iterator i = ((Set) o).iterator();
				while (i.hasNext())
					a.add(i.next());
				if (a.size() <= 0)
					continue;
			}
			attrs.put(a);
		}
		DirContext dc = null;
		try {
			dc = getContext();
			dc.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrs);
			Log.info("[LDAPPool] saved " + dn);
			recycleContext(dc);
		} catch (RealmException re) {
			Log.error("[LDAPPool] saving " + dn + " failed - " + re);

			if (dc != null)
				destroyContext(dc);
			throw re;
		} catch (Exception e) {
			Log.error("[LDAPPool] saving " + dn + " failed - " + e);
			destroyContext(dc);
			throw new RealmException(e);
		}
	}

	/**
	 * Removing the context frees a slot under the cap, but no waiter is notified; a waiting
	 * borrower sees the slot only after its timed wait ends.
	 */
	private synchronized void destroyContext(DirContext dc) {
		try {
			if (dc != null)
				dc.close();
		} catch (Exception ce) {
		}
		_contexts.remove(dc);
	}
}
