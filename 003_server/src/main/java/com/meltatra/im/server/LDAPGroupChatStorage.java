package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.service.CollaborationPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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

import org.jabberstudio.jso.JID;
import com.sun.im.service.util.DNUtil;
import com.sun.im.service.util.StringUtility;

public class LDAPGroupChatStorage implements ConferenceStore {
	private static final String CONFERENCE_OBJECTCLASS = "sunIMConference";
	private static final String CN_ATTR = "cn";
	private static final String UID_ATTR = "uid";
	private static final String CONFERENCE_AFFILIATIONS_ATTR = "sunIMConferenceAffiliations";
	private static final String CONFERENCE_CONFIGURATION_ATTR = "sunIMConferenceConfiguration";
	private static final String MESSAGE_OBJECTCLASS = "sunIMStoredMessage";
	private static final String MESSAGE_CONTENT_ATTR="sunIMMessageContent";
	private static final String MESSAGE_ID_ATTR="sunIMMessageID";

	private static final String conferenceFilterConfigName = "iim_ldap.conferencefilterattr";
	private static final String conferenceContainerConfigName = "iim_ldap.conferencecontainer";
	private static final String conferenceContainerDef = "ou=sunConferences";
	private static final String conferenceSearchFilterDef = "(&(objectclass=" + CONFERENCE_OBJECTCLASS + ")(" + UID_ATTR
			+ "={0}))";
	
	HashSet groupChatAttributeSet = new HashSet(1);
	private String[] groupChatAttributeArray = null; // null means return all
													 // attributes
	
	HashSet messageAttributeSet = new HashSet(1);
	private String[] messageAttributeArray = null; // null means return all attributes

	String _searchBase;
	String _searchFilter;
	String _messageSearchFilter;
	String _affiliationsAttr;
	String _configurationAttr;
	String _objectClass;
	String _messageObjectClass;
	String _messageContentAttr;
	String _messageIDAttr;
	String _container;
	String _domain;
	String _subDomain;
	String _migrateName;

	LDAPPool ldap;
	ServerConfig sc;
	
	public LDAPGroupChatStorage() throws Exception {
		ldap = LDAPPool.getDefault();
		sc = ServerConfig.getServerConfig();
        init("muc");
	}
	
	public LDAPGroupChatStorage(String name) throws Exception {
		ldap = LDAPPool.getDefault();
		sc = ServerConfig.getServerConfig();
        init(name);
	}
	
	void initAttributeNames() {
		_affiliationsAttr = sc.getSetting("iim_ldap.schema.attr.conference.affiliations",
				CONFERENCE_AFFILIATIONS_ATTR);
		_configurationAttr = sc.getSetting("iim_ldap.schema.attr.conference.configuration",
				CONFERENCE_CONFIGURATION_ATTR);
		_objectClass = sc.getSetting("iim_ldap.schema.class.conference", CONFERENCE_OBJECTCLASS);
		_container = sc.getSetting(conferenceContainerConfigName, conferenceContainerDef);
		_searchFilter = sc.getSetting(conferenceFilterConfigName, conferenceSearchFilterDef);
	}
	
	void init(String name) throws Exception {
		initAttributeNames();
		_messageObjectClass = sc.getSetting("iim_ldap.schema.class.message", MESSAGE_OBJECTCLASS);
		_messageIDAttr = sc.getSetting("iim_ldap.schema.attr.message.id", MESSAGE_ID_ATTR);
		_messageContentAttr = sc.getSetting("iim_ldap.schema.attr.message.content", MESSAGE_CONTENT_ATTR);

		// default attributes
		groupChatAttributeSet.add(UID_ATTR);
		groupChatAttributeArray = new String[groupChatAttributeSet.size()];
		int ix = 0;
		for (Iterator i = groupChatAttributeSet.iterator(); i.hasNext();)
			groupChatAttributeArray[ix++] = (String) i.next();
		

		messageAttributeSet.add(_messageIDAttr);
		messageAttributeArray = new String[messageAttributeSet.size()];
		ix = 0;
		for (Iterator i = messageAttributeSet.iterator(); i.hasNext();)
			messageAttributeArray[ix++] = (String) i.next();
		

		_searchBase = sc.getSetting("iim_ldap.searchbase", "");
		_searchBase = _container + "," + _searchBase;


		_messageSearchFilter = "(objectclass="+_messageObjectClass+")";
		

		_subDomain = name + ".";
		_domain = name + "." + NMS.getName(); // default domain
		_migrateName = name;
		DirContext dc = ldap.getContext();
		setContainer(dc);
		ldap.recycleContext(dc);
	}
	
	public String loadAffiliations(String id) throws Exception {
		Attribute attr = null;
		Attributes attrs = load(id);
		if (attrs != null)
			attr = attrs.get(_affiliationsAttr);
		if (attr != null) {
			return attr.get().toString();
		}
		return null;
	}


	public void saveAffiliations(String id, String xml) throws Exception {
		save(id, null, _affiliationsAttr, xml);
	}


	public String loadConfiguration(String id) throws Exception {
		Attribute attr = null;
		Attributes attrs = load(id);
		if (attrs != null)
			attr = attrs.get(_configurationAttr);
		if (attr != null) {
			return attr.get().toString();
		}
		return null;
	}


	public void saveConfiguration(String id, String xml) throws Exception {
		save(id, null, _configurationAttr, xml);
	}


	public void destroy(String id) throws Exception {
        
        deleteMessages(id);

		DirContext dc = ldap.getContext();
		try {
			dc.unbind(UID_ATTR + "=" + DNUtil.escapeDNChars(id) + "," + _searchBase);
		} catch (Exception e) {
			Log.printStackTrace(e);
			Log.error("[LDAPGroupChatStorage] destroy " + id + " failed - " + e);
		} finally {
			ldap.recycleContext(dc);
		}
	}


	public boolean exists(String id)  {
		try {
			return load(id) != null;
		} catch (Exception e) {
		    return false;
		}
	}


	public synchronized void create(String id) throws Exception {
		if (!exists(id))
			create(id, null, null, null);
	}


	private synchronized void create(String id, String displayName, String attr, String xml)
			throws Exception {
		id = normalize(id, _domain);
		Attributes attrs = new BasicAttributes(true);
		Attribute objclass = new BasicAttribute("objectclass");
		objclass.add("top");
		objclass.add(_objectClass);
		attrs.put(objclass);
		if (displayName != null) {
			Attribute cn = new BasicAttribute(CN_ATTR);
			cn.add(displayName);
			attrs.put(cn);
		}
		
		attrs.put(UID_ATTR, id);

		if (attr != null && xml != null) {
			attrs.put(attr, xml);
		}

		DirContext dc = ldap.getContext();
		setContainer(dc);
		try {
			dc.bind(UID_ATTR + "=" + DNUtil.escapeDNChars(id) + "," + _searchBase, null, attrs);
		} catch (Exception e) {
			Log.printStackTrace(e);
			Log.error("[LDAPGroupChatStorage] create " + id + " failed");
			throw e;
		} finally {
			ldap.recycleContext(dc);
		}
	}


	public String[] search(String pattern) {
		return search(pattern, false, null, UID_ATTR);
	}

	public String[] search(CollaborationPrincipal u, String pattern, boolean useDefaultDomain) {
		if (Log.dbgon()) {
			Log.debug("[LDAPGroupChatStorage] searching items matching " + pattern);
		}

		String userDomain = null;
		if (useDefaultDomain) {
			userDomain = NMS.getName();
		} else {
			userDomain = u.getDomainName();
		}

		WildCardPattern wcp = new WildCardPattern(pattern);
		if (wcp.getFilterType() == WildCardPattern.EQUALS && !StringUtility.hasDomain(pattern))
			pattern = StringUtility.appendDomainToAddress(pattern, _subDomain + userDomain);
		return search(pattern, true, userDomain, UID_ATTR);
	}


	private String[] search(String pattern, boolean compareDomain, String domain,
			String attribute) {
		String searchFor = StringUtility.replaceString("{0}",
                escapeFilterValue(StringUtility.unquoteSpecialCharacters(pattern)),
                _searchFilter);
		return search(compareDomain, domain, attribute, _searchBase, searchFor, groupChatAttributeArray);
	}

	// escapes LDAP filter characters, keeping '*' as the wildcard
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\u0000':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String[] search(boolean compareDomain, String domain, String attribute, String base,
			String filter, String[] retAttr) {

		int retry = 0;

		java.util.LinkedList v = new LinkedList();
		while (retry < 2) {

			DirContext dc = null;
			v.clear();

			try {
				dc = ldap.getContext();

				SearchControls con = new SearchControls();
				con.setSearchScope(SearchControls.SUBTREE_SCOPE);
				con.setReturningAttributes(retAttr);

				if (Log.dbgon()) {
					Log.debug("[LDAPGroupChatStorage] Searching by " + UID_ATTR
							+ ": filter=" + filter + " base=" + base);
				}
				NamingEnumeration e = dc.search(base, filter, con);

				while (e != null && e.hasMore()) {
					SearchResult sr = (SearchResult) e.next();
					Attributes attrs = sr.getAttributes();
					Attribute attr = null;
					if (attrs != null)
						attr = attrs.get(attribute);

					if (compareDomain) {
						if (attr != null) {
							try {
								JID jid = getJID(attr.get().toString(), _domain);
								if (jid.getDomain().equals(_subDomain + domain))
									v.add(jid.toString());
							} catch (Exception jfe) {
								Log.printStackTrace(jfe);
							}
						}
					} else {
						if (attr != null)
							v.add(attr.get().toString());
					}
				}
			} catch (CommunicationException e) {
				Log.error("[LDAPGroupChatStorage] search failed: " + filter + "  "
								+ e);
				try {
					dc.close();
				} catch (Exception ce) {
				}
				dc = null;
				retry++;

				try {
					Thread.sleep(500);
				} catch (Exception se) {
				}
				continue;
			} catch (Exception e) {
				Log.error("[LDAPGroupChatStorage] search failed: " + filter + "  " + e);
			} finally {
				ldap.recycleContext(dc);
			}
			break;
		}
		
		if (v.size() > 0) {
			String[] ra = new String[v.size()];
			int i = 0;
			for (Iterator iter = v.iterator(); iter.hasNext();)
				ra[i++] = (String) iter.next();
			return ra;
		}
		return null;
	}

	Attributes load(String id) throws Exception {
		return ldap.load(UID_ATTR + "=" + DNUtil.escapeDNChars(id) + "," + _searchBase);
	}

	protected void save(String id, String display, String attr, String xml)
			throws Exception {
		Attributes attrs = load(id);
		if (attrs == null) {
			if (Log.dbgon())
				Log.debug("[LDAPGroupChatStorage] object not exist, call create first");
			create(id, display, attr, xml);
		} else {
			HashMap map = new HashMap(1);
			map.put(attr, xml);

			ldap.save(UID_ATTR + "=" + DNUtil.escapeDNChars(id) + "," + _searchBase, map);
		}
	}

	private synchronized void setContainer(DirContext dc) {
		try {
			boolean createContainer = false;
			boolean checkMigrate = false;
			try {
				dc.getAttributes(_searchBase);
			} catch (Exception e) {
				createContainer = true;

				// once creation is done, we need to check the migration
				checkMigrate = true;

				if (Log.dbgon()) {
					Log.debug("[LDAPGroupChatStorage] create container : " + _searchBase);
				}
			}

			if (createContainer) {
				Attributes attrs = new BasicAttributes(true);
				Attribute obj = new BasicAttribute("objectclass");
				obj.add("top");
				obj.add("organizationalUnit");
				attrs.put(obj);
				attrs.put("ou", _container);

				try {
					dc.createSubcontext(_searchBase, attrs);
				} catch (Exception ce) {
					if (Log.dbgon()) {
						Log.debug("[LDAPGroupChatStorage] create container " + _searchBase + " failed");
					}
				}
			}

			try {
				if (checkMigrate) {
					// check for file "storage.properties",
					// if it exists, migrate the record

					File f = new File(NMS.getDBDir(), "storage.properties");
					if (f.exists()) {

						FileInputStream is = new FileInputStream(f);
						Properties p = new Properties();

						try {
							p.load(is);
						} finally {
							is.close();
						}
						if (Log.dbgon()) {
							Log.debug("[LDAPGroupChatStorage] migrate " + f.toString());
						}
						if ("muc".equals(_migrateName)) {
							MigrateRoster.migrateMuc(this, p);
						} else if ("pubsub".equals(_migrateName)) {
							MigrateRoster.migratePubsub(this, p);
						}
					}
				}
			} catch (Exception me) {
				if (Log.dbgon()) {
					Log.debug("[LDAPGroupChatStorage] migrate failed: " + me.toString());
				}
			}
		} catch (Exception ge) {

		}
	}

	protected String migrateName(String node, String displayName, String configAttr) {
		return null;
	}

	JID getJID(String name, String defaultDomain) {
		if (!StringUtility.hasDomain(name)) {
			return new JID(StringUtility.appendDomainToAddress(name, defaultDomain));
		}
		return new JID(name);
	}


	String normalize(String name, String defaultDomain) {
		JID jid = getJID(name, defaultDomain);
		return jid.toString();
	}


	public void addMessage(String destination, String messageID, String content) throws Exception {
		String id = normalize(destination, _domain);
		Attributes attrs = new BasicAttributes(true);
		Attribute objclass = new BasicAttribute("objectclass");
		objclass.add("top");
		objclass.add(_messageObjectClass);
		attrs.put(objclass);
		
		Attribute mid = new BasicAttribute(_messageIDAttr);
		mid.add(messageID);
		attrs.put(mid);
		
		Attribute text = new BasicAttribute(_messageContentAttr);
		text.add(content);
		attrs.put(text);
		
		DirContext dc = ldap.getContext();
		setContainer(dc);
		try {
			dc.bind(_messageIDAttr + "=" + DNUtil.escapeDNChars(messageID) + ","+
					 UID_ATTR + "=" + DNUtil.escapeDNChars(id) + "," + _searchBase, null, attrs);
		} catch (Exception e) {
			Log.printStackTrace(e);
			Log.error("[LDAPGroupChatStorage] create message " + messageID + " failed");
			throw e;
		} finally {
			ldap.recycleContext(dc);
		}
	}
	

	public void deleteMessage(String destination, String messageID) throws Exception {
		String id = normalize(destination, _domain);
		
		DirContext dc = ldap.getContext();
		try {
			dc.unbind(_messageIDAttr + "=" + DNUtil.escapeDNChars(messageID) + ","+
					UID_ATTR + "=" + DNUtil.escapeDNChars(id) + "," + _searchBase);
		} catch (Exception e) {
			Log.error("[LDAPGroupChatStorage] destroy " + id + " failed");
		} finally {
			ldap.recycleContext(dc);
		}
	}
	

	public void deleteMessages(String destination) throws Exception {
		String[] ids = getMessageIds(destination);
		
		if (ids != null) {
			for (int i=0;i<ids.length;i++) {
				try {
					deleteMessage(destination, ids[i]);
				} catch (Exception e) {
				}
			}
		}
	}


	public String getMessage(String destination, String messageID) throws Exception {
		
		String id = normalize(destination, _domain);
		Attributes attrs = 
			ldap.load(_messageIDAttr + "=" + DNUtil.escapeDNChars(messageID) + ","+
					UID_ATTR + "=" + DNUtil.escapeDNChars(id) + "," + _searchBase);
		
		if (attrs == null) {
			return null;
		}
		Attribute attr = attrs.get(_messageContentAttr);
		if (attr == null) {
			return null;
		}
		return attr.get().toString();
		
	}


	public String[] getMessageIds(String destination) throws Exception {
		String base = UID_ATTR + "=" + DNUtil.escapeDNChars(destination) + "," + _searchBase;
		return search(false, null, _messageIDAttr, base, _messageSearchFilter, messageAttributeArray);
	}


	public String[] getMessages(String destination) throws Exception {
		List msg = new ArrayList();
		String[] msgId = getMessageIds(destination);
		
		if (msgId == null) {
			return null;
		}

		for (int i=0;i<msgId.length;i++) {
			String m = getMessage(destination, msgId[i]);
			if (m != null) {
				msg.add(m);
			}
		}
		
		if (msg.size() == 0) {
			return null;
		}
		
		String[] messages = new String[msg.size()];
		return (String[])msg.toArray(messages);
	}

	public Map getFilterEvaluators() throws Exception {
		return NMS.get().getClientPacketDispatcher().getGroupChatHandler().getDefaultFilterEvaluators();
	}
}
