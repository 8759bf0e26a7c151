/*
 * Stores each group chat as an LDAP entry named uid=<escaped id> under a container DN, with its
 * affiliations and configuration held as XML strings in two configurable attributes. The
 * constructor reads the container, search base and filter from ServerConfig and then makes sure
 * the container exists; only when it has to create the container does it import older data from a
 * storage.properties file. Reads go through load, which caches each entry's Attributes in
 * _groupChats by id, and save, destroy and exists use that same cache. Connections are borrowed
 * from the shared LDAPPool, and each method hands its context back when it is done. Subclasses
 * reuse all of this with their own object class, attributes, container and migration name.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.DNUtil;
import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Implementation of Conference storage in LDAP
 */
public class LDAPGroupChatStorage implements ConferenceStorageProvider {
	
	private static final String CONFERENCE_OBJECTCLASS = "sunIMConference"; //$NON-NLS-1$
	private static final String CN_ATTR = "cn"; //$NON-NLS-1$
	private static final String UID_ATTR = "uid"; //$NON-NLS-1$

	private static final String CONFERENCE_AFFILIATIONS_ATTR = "sunIMConferenceAffiliations"; //$NON-NLS-1$
	
	private static final String CONFERENCE_CONFIGURATION_ATTR = "sunIMConferenceConfiguration"; //$NON-NLS-1$

	private static final String conferenceFilterConfigName = "iim_ldap.conferencefilterattr"; //$NON-NLS-1$

	private static final String conferenceContainerConfigName = "iim_ldap.conferencecontainer"; //$NON-NLS-1$

	private static final String conferenceContainerDef = "ou=sunConferences"; //$NON-NLS-1$

	private static final String conferenceSearchFilterDef =
		"(&(objectclass=sunIMConference)(uid={0}))"; //$NON-NLS-1$

	
	/**
	 * Names of the attributes a search asks the server to return; only uid is added, and the
	 * constructor copies the set into groupChatAttributeArray for SearchControls.
	 */
	HashSet groupChatAttributeSet = new HashSet(1);
	private String[] groupChatAttributeArray = null;

	/**
	 * _searchBase is the container joined to the iim_ldap.searchbase setting, so container
	 * ou=sunConferences and setting o=x give ou=sunConferences,o=x; every entry DN is uid=<escaped
	 * id>,_searchBase.
	 */
	String _searchBase, _searchFilter, _affiliationsAttr, _configurationAttr, _objectClass, _container;
	/**
	 * Cache of loaded entries from id to Attributes; every access is synchronized on the map
	 * itself. After save an id may map to null, and load treats that as not cached.
	 */
	HashMap _groupChats = new HashMap(); 
	/**
	 * _domain is name, a dot and the server name, and search passes it as the second argument to
	 * getDomainFromAddress; _subDomain is name plus a dot and prefixes the user's domain in the
	 * same comparison.
	 */
	String _domain; 
	String _subDomain;
	/**
	 * Selects which MigrateRoster import setContainer runs: muc or pubsub.
	 */
	String _migrateName;
	
	LDAPPool ldap = LDAPPool.getDefault();;
	
	
	/**
	 * Conference defaults: object class sunIMConference, container ou=sunConferences, and name muc
	 * for both the domain prefix and the migration.
	 */
	public LDAPGroupChatStorage() throws Exception{
		this(conferenceContainerDef, conferenceContainerConfigName, CONFERENCE_OBJECTCLASS, CONFERENCE_AFFILIATIONS_ATTR,
				CONFERENCE_CONFIGURATION_ATTR, conferenceFilterConfigName, conferenceSearchFilterDef, "muc"); //$NON-NLS-1$
	}

	/**
	 * The final step borrows a context, ensures the container exists (possibly migrating old data)
	 * and returns the context; a failure to get a context is thrown to the caller.
	 */
	public LDAPGroupChatStorage(String containerDefault, String containerConfigName, String objectClass, String affiliationsAttr, String configurationAttr, 
			String filterConfigName, String filterDefault, String name) throws Exception {
		
		groupChatAttributeSet.add(UID_ATTR);
		groupChatAttributeArray =
			new String[groupChatAttributeSet.size()];
		int index = 0;
		for (Iterator iterator = groupChatAttributeSet.iterator();
			iterator.hasNext();
			) {
			groupChatAttributeArray[index++] = (String) iterator.next();
		}

		_affiliationsAttr = affiliationsAttr;
		_configurationAttr = configurationAttr;
		_objectClass = objectClass;
		
		ServerConfig sc = ServerConfig.getServerConfig();
		_container = sc.getSetting(containerConfigName, containerDefault);
		
		_searchBase =  sc.getSetting("iim_ldap.searchbase", ""); //$NON-NLS-1$
		_searchBase = _container + "," + _searchBase; //$NON-NLS-1$
		_searchFilter = sc.getSetting(filterConfigName, filterDefault);
		
		_subDomain = name + '.';
		_domain = name + '.' + NMS.getName();
		_migrateName = name;

	    DirContext dc = ldap.getContext();
	    setContainer(dc);
	    ldap.recycleContext(dc);
	}

	/**
	 * Loads or returns the cached affiliations of a group chat.
	 * 
	 * @param id the ID of the group chat
	 * 
	 * @return the affiliations, or null if none are stored
	 * 
	 * @throws Exception
	 *             if an error occurs during the read operation
	 */
	public String loadAffiliations(String id) throws Exception {

		// Null comes back both when no entry exists and when the entry lacks the attribute; for a
		// multi-valued attribute only the first value is returned.
		Attribute attr = null;
		Attributes attrs = load(id);
		if (attrs != null)
			attr = attrs.get(_affiliationsAttr);
		if (attr != null)
			return attr.get().toString();
		else
			return null;
	}

	/**
	 * Saves the affiliations of a group chat to LDAP.
	 * 
	 * @param id  the ID of the group chat
	 * @param xml  the affiliations
	 * 
	 * @throws Exception
	 *             if an error occurs during the save operation
	 */
    public void saveAffiliations(String id, String xml) throws Exception {
        save(id, _affiliationsAttr, xml);
    }

    /**
     * Same lookup as loadAffiliations, but for the configuration attribute.
     */
    public String loadConfiguration(String id) throws Exception {
		Attribute attr = null;
		Attributes attrs = load(id);
		if (attrs != null)
			attr = attrs.get(_configurationAttr);
		if (attr != null)
			return attr.get().toString();
		else
			return null;
	}

    /**
     * Goes through save, which creates the entry with this attribute set if it does not exist yet.
     */
    public void saveConfiguration(String id, String xml) throws Exception {
    	save(id, _configurationAttr,  xml);
    }
	
    /**
     * A failed unbind is logged and not thrown, and the id is dropped from the cache either way.
     */
    public void destroy(String id) throws Exception {
		DirContext dc = ldap.getContext();
		try {
			dc.unbind("uid=" + DNUtil.escapeDNChars(id) + "," + _searchBase); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			Log.error("[LDAPGropuChatStorage] destroy " + id + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			ldap.recycleContext(dc);
		}
		synchronized (_groupChats) {
			_groupChats.remove(id);
		}
	}
	
	/**
	 * Checks the cache first, so a known room needs no LDAP call; any exception from load is
	 * reported as false.
	 */
	public boolean exists(String id) {
		try {
			Attributes attrs;
			synchronized (_groupChats) {
				attrs = (Attributes) _groupChats.get(id);
			}
			if(attrs != null)
				return true;
			else
				attrs = load(id);
			if (attrs == null) 
				return false;
		    return true;
		} catch (Exception e) {
			return false;
		}
	}
	
    /**
     * The entry is bound only when load finds nothing, so repeat calls for an existing id do
     * nothing; the method lock serializes this check-then-bind with other creates on the same
     * instance.
     */
    public synchronized void create(String id) throws Exception {
		Attributes attrs = load(id);
		if (attrs == null) {
			create(id, null, null);
		}
	}
    
	/**
	 * Builds an entry with object classes top and _objectClass, cn set to the local part of id,
	 * uid set to id, and the extra attribute only when both attr and xml are given. setContainer
	 * runs first so the parent exists, and a bind failure is logged and rethrown. The new entry is
	 * not put into the cache.
	 */
	private synchronized void  create(String id, String attr, String xml) throws Exception {
		Attributes attrs = new BasicAttributes(true);
		Attribute objclass = new BasicAttribute("objectclass"); //$NON-NLS-1$
		objclass.add("top"); //$NON-NLS-1$
		objclass.add(_objectClass);
		attrs.put(objclass);
		attrs.put(CN_ATTR, StringUtility.getLocalPartFromAddress(id));
		attrs.put(UID_ATTR, id);
		if (attr != null && xml != null)
			attrs.put(attr, xml);
		DirContext dc = ldap.getContext();
		setContainer(dc);
		try {
			dc.bind("uid=" + DNUtil.escapeDNChars(id) + "," + _searchBase, //$NON-NLS-1$ //$NON-NLS-2$
					null, attrs);
		} catch(Exception e) { 
			Log.error("[LDAPGroupChatStorage] create " + id + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
			throw e;
		} finally {
			ldap.recycleContext(dc);
		}
	}
	
    /**
     * Returns every matching room id with no domain filtering.
     */
    public String[] search(String pattern) {
		return search(pattern, false, null);
	}
    
    /**
     * When ignoreDomain is set, the server's own name stands in for the principal's domain and p
     * is never read.
     */
    public String[] search(CollaborationPrincipal p, String pattern, boolean ignoreDomain) {
		Log.debug("[LDAPGroupChatStorage] searching items matching " + pattern); //$NON-NLS-1$
		
		String userDomain = null;
		if (ignoreDomain)
			userDomain = NMS.getName();
		else
			userDomain =  p.getDomainName();
		
		return search(pattern, true, userDomain);
	}

    private String[] search(String pattern, boolean compareDomain, String domain) {
    	
		String searchFor = StringUtility.replaceString("{0}",  //$NON-NLS-1$
				escapeFilterValue(StringUtility.unquoteSpecialCharacters(pattern)), _searchFilter);
		
		// At most two attempts: a CommunicationException closes the context, waits 500 ms and
		// retries, while any other exception is logged and ends the loop, keeping whatever results
		// were already gathered.
		int retry = 0;
		LinkedList results = new LinkedList();
		
		while(retry < 2) {
			DirContext dc = null;
			// Cleared so that a retry does not keep partial results from the attempt that failed.
			results.clear();
			try {
				dc = ldap.getContext();
				
				SearchControls con = new SearchControls();
				con.setSearchScope(SearchControls.SUBTREE_SCOPE);
				
				con.setReturningAttributes(groupChatAttributeArray);
				Log.debug("[LDAPGroupChatStorage] Searching by uid: filter=" + searchFor + " base=" + _searchBase); //$NON-NLS-1$ //$NON-NLS-2$
				NamingEnumeration e = dc.search(_searchBase,
					searchFor, con);
				while (e != null && e.hasMore()) {
					SearchResult sr = (SearchResult) e.next();
					Attributes attrs = sr.getAttributes();
					Attribute attr = null;
					if (attrs != null)
						attr = attrs.get(UID_ATTR);

					// With compareDomain, a room is kept only when its domain equals _subDomain
					// plus the given domain, ignoring case; with name muc and user domain d, that
					// is muc.d.
					if (compareDomain) {
						if(attr != null) {
							String room = attr.get().toString();
							if (StringUtility.getDomainFromAddress(room, _domain).equalsIgnoreCase(_subDomain + domain)) {
								results.add(room);
							}
						}
					} else {
						if (attr != null) {
							results.add(attr.get().toString());
						}
					}
				}
				
			} catch (CommunicationException ce) {
				Log.error("[LDAPGropuChatStorage] search failed: " + pattern + "  " + ce); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					dc.close();
				} catch (Exception ee) {};
				// Setting dc to null makes the finally block's recycleContext skip the closed
				// context instead of pooling it.
				dc = null;
				++retry;
				try {
					Thread.sleep(500); // pause before retrying
				} catch (Exception ee) {}
				continue;
			} catch (Exception e) {
				Log.error("[LDAPGropuChatStorage] search failed: " + pattern + "  " + e);  //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				ldap.recycleContext(dc);
			}
			break;
		}
		
		
		// When nothing matched, or the search failed, the result is null rather than an empty
		// array.
		if (results.size() > 0) {
			String[] array = new String[results.size()];
			int index = 0;
			for (Iterator iter = results.iterator(); iter.hasNext();) {
				array[index++] = (String) iter.next();
			}
			return array;
		} else
			return null;
	}
    
	/**
	 * Escapes backslash, both parentheses and NUL as hex pairs, so a(b becomes a\28b; every other
	 * character, * included, passes through unchanged, and null stays null.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\5c"); break; //$NON-NLS-1$
			case '(': sb.append("\\28"); break; //$NON-NLS-1$
			case ')': sb.append("\\29"); break; //$NON-NLS-1$
			case '\0': sb.append("\\00"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns cached Attributes when present, otherwise reads the entry through LDAPPool.load,
	 * which turns any read error, a missing entry included, into null; only non-null results are
	 * cached. The lock is not held during the LDAP read, so two threads can load the same id at
	 * once.
	 */
	Attributes load(String id) throws Exception {
		Attributes attrs;
		synchronized (_groupChats) {
			attrs = (Attributes) _groupChats.get(id);
		}
		if(attrs == null) {
			attrs =  ldap.load("uid=" + DNUtil.escapeDNChars(id) + ","  //$NON-NLS-1$ //$NON-NLS-2$
					+ _searchBase);
			if (attrs != null) {
				synchronized (_groupChats) {
					_groupChats.put(id, attrs);
				}
			}
		}
		return attrs;
	}
	
	/**
	 * A missing entry is created with the attribute already set, while an existing one has the
	 * attribute replaced. The cached Attributes, if any, are then updated in place; when nothing
	 * was cached, null is stored for the id, so the next load reads LDAP again.
	 */
	protected void save(String id, String attr, String xml) throws Exception {
		Attributes attrs = load(id);
		if (attrs == null) {
			Log.debug("[LDAPGroupChatStorage] object not exist, call create first"); //$NON-NLS-1$
			create(id, attr, xml);
		} else {
			HashMap map = new HashMap(1);
			map.put(attr, xml);
            ldap.save("uid=" + DNUtil.escapeDNChars(id) + "," + _searchBase, map); //$NON-NLS-1$ //$NON-NLS-2$
		}
		synchronized (_groupChats) {
			attrs = (Attributes) _groupChats.get(id);
			if(attrs != null)
				attrs.put(attr, xml);
			_groupChats.put(id, attrs);
		}

	}

	/**
	 * Returns the local part only when the domain StringUtility finds in id equals the server
	 * name, ignoring case; otherwise id is returned as given.
	 */
	String getId(String id) throws Exception {
		String name  = id;
		if(StringUtility.getDomainFromAddress(id, NMS.getName()).equalsIgnoreCase(NMS.getName()))
			name = StringUtility.getLocalPartFromAddress(id);
		return name;
	}

	/**
	 * Any error from probing _searchBase counts as a missing container, which is then created as
	 * an organizationalUnit whose ou value is the container setting as written. Migration runs
	 * only in that case, and only when storage.properties exists in the server's DB directory.
	 * Each failure here is logged at debug level or ignored, never thrown.
	 */
	private synchronized void setContainer(DirContext dc) {
	    		try {
				boolean createContainer = false;
				boolean checkMigrate = false;
				try {
					dc.getAttributes(_searchBase);
				} catch (Exception e) {
					createContainer = true;
					checkMigrate = true;
					Log.debug("[LDAPGroupChatStorage] create container : " + _searchBase); //$NON-NLS-1$
				}
				
				if(createContainer) {
					Attributes attrs = new BasicAttributes(true);
					Attribute obj = new BasicAttribute("objectclass"); //$NON-NLS-1$
					obj.add("top"); //$NON-NLS-1$
					obj.add("organizationalUnit"); //$NON-NLS-1$
					attrs.put(obj);
					attrs.put("ou", _container); //$NON-NLS-1$
					try {
						dc.createSubcontext(_searchBase, attrs);
					} catch (Exception ce) {
						Log.debug("[LDAPGroupChatStorage] create container " + _searchBase + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				try {
					if (!checkMigrate)
						return;

					File f = new java.io.File(NMS.getDBDir(), "storage.properties"); //$NON-NLS-1$
					if (!f.exists()) {
						return;
					}
					java.io.FileInputStream is = new java.io.FileInputStream(
							f);
					Properties p = new Properties();
					try {
						p.load(is);
					} finally {
						is.close();
					}

					Log.debug("[LDAPGroupChatStorage] migrate " + f.toString()); //$NON-NLS-1$
					
					if("muc".equals(_migrateName)) { //$NON-NLS-1$
						MigrateRoster.migrateMuc(this, p);	
					} else if ("pubsub".equals(_migrateName)) { //$NON-NLS-1$
						MigrateRoster.migratePubsub(this, p);
					}

				} catch (Exception me) {
					Log.debug("[LDAPGroupChatStorage] migrate failed: " + me.toString()); //$NON-NLS-1$
				}
			} catch (Exception ge) {
				return;
			}
	}
}
