/*
 * Acts as a static front end to one or more Realm implementations, which init loads by class name
 * from server configuration. Nearly every call goes to the first realm in the list. Principals
 * returned by the realm are converted into LocalUser and NMSGroup objects, with their properties
 * copied. Users are cached by lower-cased id, and groups by local part. init must run before any
 * lookup, because getRealm reads the list's first element. reset stops and drops all realms, and
 * resync clears only the group cache.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.Realm;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.util.ByteCodec;
import org.jabberstudio.jso.util.DigestHash;

public abstract class RealmManager {

    /**
     * Configuration keys are built from these parts as "iim.policy.modules" and
     * "iim.policy.<module>.provider".
     */
    public static final String POLICYPREFIX = "iim.policy";
    public static final String POLICYMODULES = "modules";
    public static final String POLICYPROVIDER = "provider";
    public static final String LDAPMODULE  = "iim_ldap";
    public static final String TEXTMODULE  = "iim_text";
    public static final String IDMODULE  = "identity";
    public static final String DEFAULTPOLICYMODULE = "iim_ldap";
    public static final String LDAPPROVIDER = "com.meltatra.im.server.LDAPRealm";
    public static final String TEXTPROVIDER = "com.meltatra.im.server.PasswordFileRealm";
    public static final String IDPROVIDER = "com.meltatra.im.server.IdentityRealm";


    /**
     * Realms are kept in load order, and index 0 is the one getRealm returns.
     */
    private static LinkedList _realms = new LinkedList();

    /**
     * User keys are always lower-cased full ids, which makes user lookups case-insensitive.
     */
    private static Hashtable _userTable = new Hashtable();
    /**
     * Group keys are the group's local part, stored exactly as given and not lower-cased.
     */
    private static Hashtable _groupTable = new Hashtable();

    public RealmManager() throws RealmException {
    }

    /**
     * Only the group cache is cleared; cached users and loaded realms are kept.
     */
    public static void resync() {
	_groupTable.clear();
    }

    /**
     * If p is already a LocalUser and nothing is cached, p is returned unchanged and no properties
     * are copied. Otherwise an existing cached object is updated in place, so every holder of that
     * object sees the new values. Properties with a null value are skipped, so their old values
     * survive the update.
     */
    private static LocalUser _getUser(CollaborationPrincipal p, LocalUser existing) {
	if (p == null) return null;
	LocalUser u;
	if (p instanceof LocalUser) {
	    if (existing == null)
		return (LocalUser) p;
	    else 
		u = existing;
	} else {
	    u = (existing != null) ? existing : new LocalUser(p.getUID(), p.getDomainName(), p.getDisplayName());
	}
	Enumeration e = p.propertyNames();
	if (e != null) {
	    while (e.hasMoreElements()) {
		String key = (String) e.nextElement();
		Log.debug("Key...." + key); 
		String keyValue = (String) p.getProperty(key); 	
		if (keyValue != null) {
		    Log.debug("Key " + key + " Value: " + keyValue); 
		    u.setProperty(key, keyValue);
		}
	    }
	}
	return u;
    }

    /**
     * Unlike _getUser, this copies every property, including null values, and it never reuses a
     * cached object.
     */
    private static NMSGroup _getGroup(CollaborationPrincipal p) {
	if (p instanceof NMSGroup)
	    return (NMSGroup) p;
	NMSGroup u = new NMSGroup(p.getUID(), p.getDomainName(), p.getDisplayName());

	// Copy any extended properties
	Enumeration e = p.propertyNames();
	if (e != null) {
	    while (e.hasMoreElements()) {
		String key = (String) e.nextElement();
		u.setProperty(key, p.getProperty(key));
	    }
	}
	return u;
    }

    /**
     * Group principals become NMSGroup and all others become LocalUser. A null result array stays
     * null. The converted objects are not added to either cache.
     */
    private static SearchReply getSearchReply(RealmSearchResults res) {
	if (res instanceof SearchReply) return (SearchReply) res;
	CollaborationPrincipal cp[] = res.get();
	IMPrincipal p[] = null;
	if (cp != null) {
	    p = new IMPrincipal[cp.length];
	    for (int i = 0; i < cp.length; i++) {
		if (cp[i] instanceof CollaborationGroup) {
		    p[i] = _getGroup(cp[i]);
		} else {
		    p[i] = _getUser(cp[i], null);
		}
	    }
	}
	return new SearchReply(res.getSearchStatus(), p);
    }

    /**
     * On success, a user already cached under the authenticated UID is refreshed in place and
     * returned; otherwise the new object is cached under its UID. A null return from the realm
     * means authentication failed.
     */
    public static LocalUser auth(String uid, String pass) throws RealmException {
	LocalUser u = null;
	CollaborationPrincipal p = getRealm().authenticate(uid, pass);
	if (p != null) {
	    LocalUser alreadyCached = getUserFromCache(p.getUID());
	    u = _getUser(p, alreadyCached);
	    if (alreadyCached == null) {
		addUserToCache(u.getUID(), u);
	    }
	}
	return u;
    }

    static ByteCodec.HexCodec hex = new ByteCodec.HexCodec();

    /**
     * The digest is the lower-case SHA-1 hex of seed followed by the stored password; for example,
     * seed "abc" and password "pw" hash "abcpw". The comparison is exact, so the client must send
     * lower-case hex. The user comes from the cache or the realm lookup and is not passed to
     * authenticate.
     */
    public static LocalUser digestAuth(String uid, String domain, String digest, String seed) throws RealmException {
	String fqid = StringUtility.appendDomainToAddress(uid, domain);
	LocalUser u = getUser(fqid);
	if (u != null) {
	    String password = getRealm().getUserPassword(u);
	    String verify = DigestHash.SHA1.hash(seed+password).toLowerCase();
	    Log.debug("[RealmManager] computing digest: uid="+uid+" seed="+seed+"   ==> "+verify);
	    if (digest.equals(verify)) {
		return u;
	    } else {
	    	Log.debug("[RealmManager] digest mismatch: "+digest+" / "+verify);
	    }
	}
	return null;
    }

    public static LocalUser getUser(CollaborationPrincipal principal, String uid) throws RealmException {
	return getUser(principal, uid, false /* lookup cache */);
    }

    public static LocalUser refreshUser(CollaborationPrincipal principal, String uid) throws RealmException {
	return getUser(principal, uid, true /* ignore cache */);
    }

    /**
     * The uid is qualified with the principal's domain before the cache lookup. When refresh is
     * set, the realm is queried even on a cache hit, and the cached object is updated in place. A
     * null principal from the realm leaves the cache unchanged.
     */
    private static LocalUser getUser(CollaborationPrincipal principal, String uid, boolean refresh) throws RealmException {
	uid = StringUtility.appendDomainToAddress(uid, principal.getDomainName());
	LocalUser u = getUserFromCache(uid);
	boolean alreadyCached = u != null;
	if (refresh || u == null) {
	    CollaborationPrincipal p = getRealm().getPrincipal(principal, uid);
	    u = _getUser(p, u);
	    if (u != null && !alreadyCached) {
		addUserToCache(u.getUID(), u);
	    }
	}
	return u;
    }

    public static LocalUser getUser(JID jid) throws RealmException {
	return getUser(jid.toString());
    }

    public static LocalUser getUser(String uid) throws RealmException {
	return getUser(uid, false /* lookup cache */);
    }

    /**
     * The server name is passed as the default domain, and any resource part is removed, so
     * sessions of the same account share one cached object. The realm lookup uses the search base
     * derived from the address's domain.
     */
    public static LocalUser getUser(String uid, boolean refresh) throws RealmException {
	uid = StringUtility.appendDomainToAddress(uid, NMS.getName());
	String domain = StringUtility.getDomainFromAddress(uid, NMS.getName());
	uid = StringUtility.removeResource(uid);
	LocalUser u = getUserFromCache(uid);
	boolean alreadyCached = u != null;
	if (refresh || u == null) {
	    Log.debug("[RealmManager] refreshing user cache: "+uid);
	    CollaborationPrincipal p = getRealm().getPrincipal(getSearchBase(domain), uid);
	    u = _getUser(p, u);
	    if (u != null && !alreadyCached) {
		addUserToCache(u.getUID(), u);
	    }
	}
	return u;
    }

    public static NMSGroup getGroup(CollaborationPrincipal principal, String uid) throws RealmException {
	return getGroup(principal, uid, false);
    }

    /**
     * With refresh set, the cache is bypassed. The group is cached before its members are
     * expanded. Dynamic groups are expanded by a realm search with the group's own filter and
     * scope, while static groups are expanded through expandGroup. Members reuse cached objects
     * when present; fresh copies are not cached. A null member array is passed to update as null.
     */
    public static NMSGroup getGroup(CollaborationPrincipal principal, String uid, boolean refresh) throws RealmException {
	String domain = StringUtility.getDomainFromAddress(uid, principal.getDomainName());
	uid = StringUtility.getLocalPartFromAddress(uid);

	NMSGroup group = null;
	if (!refresh) 
	    group = getGroupFromCache(uid);

	if (refresh || group == null) {
	    CollaborationGroup g = getRealm().getGroup(principal, uid);
	    if (g != null) {
		group = _getGroup(g);
		addGroupToCache(uid, group);
		CollaborationPrincipal p[] = null;
		if (group.isDynamic()) {
		    // Expand dynamic group.
		    Log.debug("[RealmManager] searching members for " + group.getUID());
		    RealmSearchResults reply = getRealm().search(group.getFilter(),group.getScope());
		    p = reply.get();
		} else {
		    // Expand static group
		    p = getRealm().expandGroup(principal, g);
		}
		IMPrincipal iimp[] = null;
		if (p != null) {
		    iimp = new IMPrincipal[p.length];
		    for (int i = 0; i < p.length; i++) {
			if (p[i] instanceof CollaborationGroup) {
			    NMSGroup g1 = getGroupFromCache(p[i].getUID());
			    if (g1 == null) {
				iimp[i] = _getGroup(p[i]);
			    } else {
				iimp[i] = g1;
			    }
			} else {
			    LocalUser u = getUserFromCache(p[i].getUID());
			    if (u == null) 
				iimp[i] = _getUser(p[i], null);
			    else
				iimp[i] = u;
			}
		    }		    
		}
		group.update(iimp);
	    }
	}
	return group;
    }

    /**
     * The name is lower-cased here, so callers may pass any case.
     */
    private static LocalUser getUserFromCache(String name) {

	String lcName = name.toLowerCase();
	LocalUser u = (LocalUser)_userTable.get(lcName);
	if (u != null) Log.debug("[RealmManager] found in cache: "+lcName+" "+u.hashCode());
	return u;
    }

    private static void addUserToCache(String name, LocalUser nmsu) {
	String lcName = name.toLowerCase();
	Log.debug("[RealmManager] add to cache: "+lcName+" "+nmsu.hashCode());
	_userTable.put(lcName, nmsu);
    }

    private static void removeUserFromCache(String name) {
	String lcName = name.toLowerCase();
	LocalUser u = (LocalUser) _userTable.remove(lcName);
	Log.debug("[RealmManager] removed from cache: "+lcName+" "+u.hashCode());
    }

    private static NMSGroup getGroupFromCache(String uid) {
	return (NMSGroup) _groupTable.get(uid);
    }

    private static void addGroupToCache(String uid, NMSGroup nmsg) {
	_groupTable.put(uid, nmsg);
    }

    private static void removeGroupFromCache(String uid) {
	_groupTable.remove(uid);
    }

    public static SearchReply search(IMPrincipal principal, String pattern, int attributeType, String filter) throws RealmException {
	RealmSearchResults res = getRealm().search(principal, pattern, attributeType, filter);
	return getSearchReply(res);
    }

    public static SearchReply search(String base, String pattern, int attributeType, String filter) throws RealmException {
	RealmSearchResults res = getRealm().search(base, pattern, attributeType, filter);
	return getSearchReply(res);
    }

    /**
     * The modules setting is a comma-separated list that defaults to "iim_ldap". A module without
     * a provider setting falls back by name: iim_text uses PasswordFileRealm, identity uses
     * IdentityRealm, and any other name uses LDAPRealm. For example, "iim_text,identity" loads two
     * realms, and the text realm becomes primary. Classes that fail to load are skipped; if none
     * load, LDAPRealm is tried once more. The policy manager is then initialized from the primary
     * realm.
     */
    public static void init() {
        ServerConfig sc = ServerConfig.getServerConfig();
	_realms.clear();
	String policyModules = sc.getSetting(RealmManager.POLICYPREFIX + "." + RealmManager.POLICYMODULES ,
					     RealmManager.DEFAULTPOLICYMODULE);
	String realmClassName;
	StringTokenizer m = new StringTokenizer(policyModules,",");
	while (m.hasMoreTokens()) {
	    String module = m.nextToken();
	    realmClassName = sc.getSetting(RealmManager.POLICYPREFIX + "." + 
					   module + "." +
					   RealmManager.POLICYPROVIDER);
	    if (realmClassName == null || realmClassName.length() == 0 ) {
		if (module.equals(RealmManager.TEXTMODULE)) 
		    realmClassName = RealmManager.TEXTPROVIDER;
		else if (module.equals(RealmManager.IDMODULE))  {
		    realmClassName = RealmManager.IDPROVIDER;
		} else {
		    realmClassName = RealmManager.LDAPPROVIDER;
		}
	    }
	    Log.info("RealmClassName " + realmClassName);
	    get(realmClassName);
	}
	if ( _realms.size() == 0 ) {
	    // make sure that there's at least one realm loaded.
	    get(RealmManager.LDAPPROVIDER);
	}
	IMPolicyManager.init(RealmManager.getRealm().getPolicyProvider());
    }

    /**
     * Creates the realm reflectively through its no-argument constructor and appends it to the
     * list only on success. On any failure it logs the error and returns null.
     */
    private static Realm get(String realmName) {
	try {
	    Log.debug("Creating realm for first time " + realmName);
	    Class c = Class.forName(realmName);
	    Realm r = (Realm) c.newInstance();
	    _realms.add(r);
	    Log.info("Loaded realm: "+realmName);
	    return r;
	} catch (Exception e) {
	    Log.error("Error creating realm "+realmName+":"+e.toString());
	    Log.printStackTrace(e);
	    return null;
	}
    }

    /**
     * Stops every realm and then empties the list, leaving both caches untouched. getRealm fails
     * until init is called again.
     */
    public synchronized static void reset() {
       //   shutdown all realms
       for ( Iterator i = _realms.iterator() ; i.hasNext() ; ) {
          Realm r = (Realm) i.next();
          r.stop();
       }
       _realms.clear();
    }

    /**
     * Any exception from the realm is logged as a warning and reported as not a member.
     */
    public static boolean isMemberOfGroup(IMPrincipal p, NMSGroup g) {
	try {
	    return getRealm().isMemberOfGroup(p, g);
	} catch (Exception e) {
		Log.warning("isMemberOfGroup("+p.getUID()+", "+g.getUID()+"): "+e.toString());
	    return false;
	}
    }

    public static String getSearchBase(String domain) throws RealmException {
	return getRealm().getSearchBase(domain);
    }

    public static String getDomainName(String orgDN) throws RealmException {
	return getRealm().getDomainName(orgDN);
    }
    public static Realm getRealm() {
      return (Realm) _realms.get(0);
    }

    /**
     * The internal list itself is returned, so callers that change it change the realm set.
     */
    public static List getRealms() {
       return _realms;
    }
 
   /**
    * The new user is converted, but it is not added to the user cache.
    */
   public static LocalUser createUser(String uid, String password, Map attributes) throws RealmException {
      CollaborationPrincipal p = getRealm().createUser(uid,password,attributes);
      if (p != null)
         return _getUser(p,null);
      return null;
   }

   /**
    * The cache entry is dropped only after the realm call returns; if the realm throws, the cached
    * user stays.
    */
   public static void removeUser(String uid) throws RealmException  {
      getRealm().removeUser(uid);
      // cache keys are stored lower-cased
      _userTable.remove(uid.toLowerCase());
   }

   public static boolean changeUserPassword(String uid, String password) throws RealmException {
      return getRealm().changeUserPassword(uid,password);
   }

   public static UserSettingsStorageProvider getUserSettingsStorageProvider() {
     return getRealm().getUserSettingsStorageProvider();
   } 

   public static ConferenceStorageProvider getConferenceStorageProvider() {
      return getRealm().getConferenceStorageProvider();
   }

   public static NewsStorageProvider getNewsStorageProvider() {
     return getRealm().getNewsStorageProvider();
   }

   public static PolicyProvider getPolicyProvider() {
     return getRealm().getPolicyProvider();
   }  

   /**
    * The server takes PLAIN, the mechanism SaslHandler handles, unless iim_server.usesasl is off.
    */
   public static boolean isSASLMechanismEnabled(String mechanism) {
      // The mechanism name must match "PLAIN" exactly. A missing setting counts as enabled.
      return "PLAIN".equals(mechanism)
         && StringUtility.getBoolean(ServerConfig.getServerConfig().getSetting("iim_server.usesasl", "true"), true);
   }
}
