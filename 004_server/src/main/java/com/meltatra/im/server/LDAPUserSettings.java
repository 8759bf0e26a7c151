package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.directory.BasicAttributes;

import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import com.sun.im.service.util.StringUtility;
import org.xml.sax.SAXException;

/**
 * Keeps user settings as LDAP attributes on the user's entry. Most settings have a static
 * attribute and a DYNAMIC_ counterpart; reads merge or pick between the two, while the save
 * methods here write only the static one.
 */
public class LDAPUserSettings implements UserSettingsStorageProvider
{
  static final String PROPERTIES_ATTRIBUTE = "sunimuserproperties";
  public static final String DYNAMIC_PROPERTIES_ATTRIBUTE = "sunimproperties";
  
  static final String DEFAULTACL_ATTRIBUTE = "sunpresenceentitydefaultaccess";
  static final String ALLOWACL_ATTRIBUTE = "sunpresenceentityaccesspermitted";
  static final String DENYACL_ATTRIBUTE = "sunpresenceentityaccessdenied";
  
  static final String DYNAMIC_DEFAULTACL_ATTRIBUTE = "sunpresencedefaultaccess";
  static final String DYNAMIC_ALLOWACL_ATTRIBUTE = "sunpresenceaccesspermitted";
  static final String DYNAMIC_DENYACL_ATTRIBUTE = "sunpresenceaccessdenied";
  
  static final String ROSTER_ATTRIBUTE = "sunimuserroster";
  static final String CONFERENCE_ROSTER_ATTRIBUTE = "sunimuserconferenceroster";
  static final String NEWS_ROSTER_ATTRIBUTE = "sunimusernewsroster";
  static final String DYNAMIC_ROSTER_ATTRIBUTE = "sunimroster";
  static final String DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE = "sunimconferenceroster";
  static final String DYNAMIC_NEWS_ROSTER_ATTRIBUTE = "sunimnewsroster";

  static final String PRIVACY_ATTRIBUTE = "sunpresenceuserprivacy";
  static final String DYNAMIC_PRIVACY_ATTRIBUTE = "sunpresenceprivacy";
  
  static final String PRIVATE_SETTINGS_ATTRIBUTE = "sunimuserprivatesettings";
  static final String DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE = "sunimprivatesettings";
  
  static final String GROUP_MARKER = "g:";
  static final String USER_MARKER = "u:";

  LDAPPool ldap = LDAPPool.getDefault(); 

  /**
   * merge properties. values of "mod" override values of "orig".
   */
  Properties mergeProperties(Properties orig, Properties mod) {
    Enumeration keys = mod.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      Object value = mod.get(key);
      orig.put(key, value);
    }
    
    return orig;
  }

  /**
   *  Returns a CollaborationPrincipal's Properties
   *  This is used to retrieve the user's presence status, nick name,
   *  acl list and other data.
   */
  public Properties getUserProperties(CollaborationPrincipal principal)
  {
    try
    {
      return loadUserProperties(principal);
    }
    catch (Exception e)
    {
      Log.printStackTrace(e);
      Log.error("[LDAPUserSettings] Failed to load properties for "
        + principal.getUID() + " - " + e.toString());
      return null;
    }
  }

  private Properties loadUserProperties(CollaborationPrincipal principal) throws Exception {
    // must use the UID - may be passed in as Display name
    LocalUser user=RealmManager
                                    .getUser(principal.getUID());
    return getMergedProperties(
                (String)user.getProperty(PROPERTIES_ATTRIBUTE),
                (String)user.getProperty(DYNAMIC_PROPERTIES_ATTRIBUTE));
  }

  private Properties getProperties(String val) throws Exception {
    Properties props = new Properties();
    props.load(new ByteArrayInputStream(val.getBytes()));
    return props;
  }
  
  private Properties getMergedProperties(String val, String dval) throws Exception {
    if (val == null) {
      if (dval != null)
        return getProperties(dval);
      else
        return new Properties();
    }
    else {
      Properties props = getProperties(val);
      if (dval == null)
        return props;
      Properties dprops = getProperties(dval);
      // Dynamic values override static ones for equal keys. A missing side contributes nothing,
      // and both missing give empty Properties.
      props.putAll(dprops);
      return props;
    }
  }
  
  /**
   * Asks provider to save the user properties.
   * if merge flag is true then the provided property set is retrieved from
   * cache or storage and merged before being saved.
   */
  public void saveUserProperties(Properties newProps, 
                                        CollaborationPrincipal principal, boolean merge) throws Exception
  {
    Properties props = newProps;
    
    if(merge)
    {
      // If loading the stored properties fails, the error is thrown to the caller.
      props = mergeProperties(loadUserProperties(principal), newProps);
    }

    if(Log.dbgon())
    {
      Log.debug("[LDAPUserSettings] saveUserProperties");
    }
    
    Map attrMap = new HashMap();
    Set values = new HashSet();

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The display name becomes the comment line written by store, ahead of its timestamp comment.
    props.store(buffer, principal.getDisplayName() );

    String propsString = buffer.toString();
    values.add(propsString);
    
    attrMap.put(PROPERTIES_ATTRIBUTE, values);

    saveUserAttributes(attrMap,principal);
    // The same one-value set goes on the principal and on the cached LocalUser, so later reads see
    // the new properties without reloading the entry.
    principal.setAttributeValues(PROPERTIES_ATTRIBUTE, values);
    LocalUser user=RealmManager
                                    .getUser(principal.getUID());
    user.setAttribute(PROPERTIES_ATTRIBUTE,values);
  }

  public void saveUserAttributes(Map attrMap, CollaborationPrincipal principal)throws Exception
	{
		// Optional control keys: "changableAttrs" limits which attributes are written, and "dn"
		// overrides the entry DN; without "dn" the principal's "dn" property is used.
		Set _changableAttrs = (Set)attrMap.get("changableAttrs");
		String userDN = (String)attrMap.get("dn");

		if (userDN == null || userDN.equals(""))
		{
			String entryDN = (String)principal.getProperty("dn");
			userDN = entryDN;
		}

		if (Log.dbgon())
		{
			Log.debug("[LDAPUserSettings] for " + principal.getUID() + " aka " +
					 userDN);
		}

		// do not modify the passed map, create a new Map
		// with just changable attributes
    HashMap mcopy = new HashMap();
		BasicAttributes attrs = new BasicAttributes();
		Iterator iterator = attrMap.keySet().iterator();
		while (iterator.hasNext())
		{
			String attr = (String) iterator.next();
			Object value = attrMap.get(attr);
			Set values = null;
			if (value instanceof Set)
			{
				values = (Set) value;
			}
			else
			{
				values = new HashSet();
				values.add(value);
			}
			// Every attribute, changeable or not, is first copied onto the principal; only the
			// filtered copy is written, so the principal can hold values that never reached LDAP.
			principal.setAttributeValues(attr, values);

			if (_changableAttrs != null) 
			{
				if (_changableAttrs.contains(attr) == false)
				{
					// this attribute is NOT changable
					continue;
				}
			}
			// Values keep their type here; LDAPPool.save turns a String into one value and a Set
			// into several.
			mcopy.put(attr, value);
		}
		ldap.save(userDN, mcopy);
	}

  private String getPresenceACL(CollaborationPrincipal principal)
    throws IOException, SAXException,
      CollaborationException, Exception
  {
    // get user's access control list
    String acl = null;
    CollaborationPrincipal user = null;
    try {
      // must use the UID - may be passed in as Display name
      user=(CollaborationPrincipal)RealmManager
                                        .getUser(principal.getUID());
    } 
    catch (Exception e)
    {
      // If the realm lookup fails, the passed principal's own attributes are used.
      user = principal;
    }
    String val =
    	getMergedAccess((String)user.getProperty(DEFAULTACL_ATTRIBUTE),
    		(String)user.getProperty(DYNAMIC_DEFAULTACL_ATTRIBUTE));
    // Without any default access setting, access is allowed and the denied principals listed.
    if (val == null) val = "true";

    Set principals;
    // An empty default falls to the allow branch, the same as a true one.
    if (val != null && !val.equals("") && StringUtility.getBoolean(val) == false)
    {
			// default is deny: list the principals that are allowed
			if (Log.dbgon())
			{
    		Log.debug("getPresenceACL for " + principal.getUID()
    			+ " : default is false");
    	}
			// The result is "d:<default>" followed by one entry per line, each with a "g:" or "u:"
			// prefix. Default false with allowed entries u1 and g:staff gives
			// "d:false\nu:u1\ng:staff".
			acl = "d:" + StringUtility.getBoolean(val);

			principals =
				getMergedAccessList((Set)user.getAttributeValues(ALLOWACL_ATTRIBUTE),
					(Set)user.getAttributeValues(DYNAMIC_ALLOWACL_ATTRIBUTE));
			if (Log.dbgon())
			{
				Log.debug("getPresenceACL: principals - " + principals );
			}
		}
		else
		{
			// default is allow: list the principals that are denied
			if (Log.dbgon())
			{
    		Log.debug("getPresenceACL for " + principal.getUID()
    			+ " : default is true");
    	}

			acl = "d:" + StringUtility.getBoolean(val);
    	principals = 
				getMergedAccessList((Set)user.getAttributeValues(DENYACL_ATTRIBUTE),
					(Set)user.getAttributeValues(DYNAMIC_DENYACL_ATTRIBUTE));
    	if (Log.dbgon())
			{
   			Log.debug("getPresenceACL for " + principal.getUID()
       		+ " : principals - " + principals );
    	}
    }

    if (principals != null && principals.size() > 0)
    {
			for (Iterator iterator=principals.iterator(); iterator.hasNext();)
   		{
   			try
     		{
	  			String uid = (String) iterator.next();
	  			if (uid.startsWith(GROUP_MARKER) ||
	  				uid.startsWith(USER_MARKER))
	  			{
		    		acl += "\n" + uid;
	    		}
	    		else
	    		{
		   			// Entries without a marker are treated as users.
		   			acl += "\n" + USER_MARKER + uid;
	    		}
     		}
     		catch (Exception e)
     		{
    			// A bad entry is logged and skipped; the remaining entries are still added.
    			Log.error("[getPresenceACL] failed: " + e.getMessage());
     		}
    	}
    }
    return acl;
  }
  
  private String getMergedAccess(String val, String dval)
  {
    if (Log.dbgon())
		{
    	Log.debug("getMergedAccess " + val + " / " + dval );
    }

    // a non-empty dynamic value takes precedence
    if (dval == null || dval.equals("")) 
    	return val;
    else
    	return dval;
  }

  private Set getMergedAccessList(Set val, Set dval)
  {
    if (Log.dbgon())
		{
    	Log.debug("getMergedAccessList " + val + " / " + dval );
    }
    if (val==null) return dval;
    if (dval==null) return val;
    // val is changed in place and returned. If either side is null the other is returned as is;
    // both null give null.
    val.addAll(dval);
    return val;
  }

  /**
   *  Returns a String containing the privacy settings for a
   *  CollaborationPrincipal
   */
  public String getPrivacy(CollaborationPrincipal user) throws Exception
  {
    return (String) user.getProperty(PRIVACY_ATTRIBUTE);
  }

  /**
   *  Returns a String containing the dynamic privacy settings for a
   *  CollaborationPrincipal
   */
  public String getDynamicPrivacy(CollaborationPrincipal user) throws Exception
  {
    return (String) user.getProperty(DYNAMIC_PRIVACY_ATTRIBUTE);
  }

  public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception
  {
    if (Log.dbgon())
		{
                Log.debug("[LDAPUserSettings] savePrivacy xml: " + xml);
    }
    Map attrMap = new HashMap();
    String dxml = (String) user.getProperty(DYNAMIC_PRIVACY_ATTRIBUTE);
    if (Log.dbgon())
		{
                Log.debug("[LDAPUserSettings] savePrivacy dynamic attr: " + dxml);
    }
    // Lists whose names also appear in the dynamic privacy settings are dropped from the saved
    // XML, so only the non-dynamic lists are stored in the static attribute.
    if (dxml != null && ! "".equals(dxml))
    {
      try {
        ((BaseUser)user).getSession();
        PrivacyQuery dpq = (PrivacyQuery) StreamEndPoint.importElement(dxml);
        PrivacyQuery pq = (PrivacyQuery) StreamEndPoint.importElement(xml);
        
        // loop over lists in dpq and remove from pq
        for( java.util.Iterator iterator = dpq.listPrivacyLists().iterator(); iterator.hasNext();)
        {
          PrivacyList plist = (PrivacyList)iterator.next();
          // find list in pq
          String name = plist.getName();
          PrivacyList pl = pq.getPrivacyList(name);
          if (pl != null)
          {
              // remove it
            ((StreamElement) pq).remove(pl);
          }
        }
        attrMap.put(PRIVACY_ATTRIBUTE, pq.toString());
      }
      catch (Exception ex)
      {
        attrMap.put(PRIVACY_ATTRIBUTE, xml);
      }
    }
    else
      attrMap.put(PRIVACY_ATTRIBUTE, xml);
    
    saveUserAttributes(attrMap, user);
  }
  
  /**
   *   Returns a CollaborationPrincipal's XMPP Roster
   *    This is used to retrieve the list of users that the user specified user is 
   *    communicating with by issuing SUBSCRIBE commands
   */
  public String getRoster(CollaborationPrincipal user) throws Exception
  {
    return (String) user.getProperty(ROSTER_ATTRIBUTE);
  }
  
  /**
   *   Returns a CollaborationPrincipal's dynamic XMPP Roster
   *    This is used to retrieve the list of users that the user specified user is 
   *    communicating with by issuing SUBSCRIBE commands
   */
  public String getDynamicRoster(CollaborationPrincipal user) throws Exception
  {
    return (String) user.getProperty(DYNAMIC_ROSTER_ATTRIBUTE);
  }
  
  /**
   * Asks provider to save the user's xmpp roster 
   */
  public void saveRoster(CollaborationPrincipal user, String roster) throws Exception
  {
    Map attrMap = new HashMap();
    attrMap.put(ROSTER_ATTRIBUTE, roster);
    saveUserAttributes(attrMap,user);
  }
  
  /**
   *   Returns a CollaborationPrincipal's XMPP Newsroster
   */
  public String getNewsRoster(CollaborationPrincipal user) throws Exception
  {
    return (String) user.getProperty(NEWS_ROSTER_ATTRIBUTE);
  }

  /**
   *   Returns a CollaborationPrincipal's dynamic XMPP Newsroster
   */
  public String getDynamicNewsRoster(CollaborationPrincipal user) throws Exception
  {
    return (String) user.getProperty(DYNAMIC_NEWS_ROSTER_ATTRIBUTE);
  }

  /**
   *    Asks provider to save the user's xmpp newsroster 
   */

  public void saveNewsRoster(CollaborationPrincipal user, String roster) throws Exception
  {
    Map attrMap = new HashMap();
    attrMap.put(NEWS_ROSTER_ATTRIBUTE, roster);
    saveUserAttributes(attrMap, user);
  }

  /**
  *    Returns true if roster is non-empty, false otherwise
   */
  public boolean hasRoster(CollaborationPrincipal user) throws Exception
  {
    String s = (String) user.getProperty(ROSTER_ATTRIBUTE);
    // A roster of only whitespace counts as empty.
    return s != null && s.trim().length() > 0;
  }

  // =========================================
  // Private Settings Storage Provider methods
  // =========================================
  
  private String extractValue(String val, String namespace)
  {
    // Values look like "[namespace]xml". With namespace "ns" and value "[ns]<a/>", skipping
    // namespace.length() + 2 = 4 characters leaves "<a/>". This prefix match is case-sensitive,
    // unlike the special namespaces, which are compared ignoring case.
    if (val.startsWith("[" + namespace + "]"))
    {
      return val.substring(namespace.length() + 2);
    }
    else
    {
      return null;
    }
  }

  private String makeValue(String namespace, String xml)
  {
    return "[" + namespace + "]" + xml;
  }

  private void saveUserAttribute(CollaborationPrincipal user, String attr, String xml) throws Exception
  {
    Map attrMap = new HashMap();
    attrMap.put(attr, xml);
    saveUserAttributes(attrMap, user);
  }

  private String getPrivateAttribute(CollaborationPrincipal user, String attrName) throws Exception
  {
    String xml = null;
    Set values = (Set) user.getAttributeValues(attrName);
    if (values == null)
      return null;
    // Only the first value the set's iterator yields is returned; the rest are ignored.
    for (Iterator iterator = values.iterator(); iterator.hasNext(); )
    {               
      String val = (String) iterator.next();
      xml = val;
      break;
    }
    return xml;
  }
  
  private void savePrivateAttribute(CollaborationPrincipal user, String attrName, String xml) throws Exception
  {
    Set values = (Set) user.getAttributeValues(attrName);
    if (values == null)
    {
      values = new HashSet();
    }
    
    for (Iterator iterator = values.iterator(); iterator.hasNext(); )
    {               
      String val = (String) iterator.next();
      if (val != null) {
        // Removing through the set inside the loop does not fail because the loop breaks at once,
        // before the iterator advances. At most one old value is replaced; any others are written
        // back alongside xml.
        values.remove(val);
      }
      
      // should only be one of these...
      break;
    }
    values.add(xml);

    Map attrMap = new HashMap();
    attrMap.put(attrName, values);
    saveUserAttributes(attrMap, user);
  }
  
  /**
   *   Returns the private settings stored for the given namespace,
   *   or null if there are none. The namespaces "private_sunmsgr" and
   *   "private_storage" are kept in their own attributes;
   *   "private_old_user_props" and "private_old_user_acls" return the
   *   user properties and the presence access control list.
   *   Other namespaces are stored as "[namespace]xml" values.
   */
  public String getPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception
  {
    if ("private_sunmsgr".equalsIgnoreCase(namespace))
    {
      return getPrivateAttribute(user, PROPERTIES_ATTRIBUTE);
    } 
    else if ("private_storage".equalsIgnoreCase(namespace))
    {
      return getPrivateAttribute(user, CONFERENCE_ROSTER_ATTRIBUTE);
    }
    else if ("private_old_user_props".equalsIgnoreCase(namespace))
    {
      Properties props = loadUserProperties(user);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      props.store(os, null);
      return os.toString();
    }
    else if ("private_old_user_acls".equalsIgnoreCase(namespace))
    {
      return getPresenceACL(user);
    }
                  
    String attrName = PRIVATE_SETTINGS_ATTRIBUTE;
    
    if (Log.dbgon())
		{
      Log.debug("[LDAPUserSettings] getPrivateSettings attrName: " + attrName);
    }
    Set values = (Set) user.getAttributeValues(PRIVATE_SETTINGS_ATTRIBUTE);
    if (values == null)
      return null;
    
    String xml = null;
    // The first value tagged with this namespace wins; null means no value carries the tag.
    for (Iterator iterator = values.iterator(); iterator.hasNext(); )
    {               
      String val = (String) iterator.next();
      xml = extractValue(val, namespace);
      if (xml != null)
      {
        break;
      }
    }
    return xml;                                                   
  }  

  /**
   *   Returns the dynamic private settings stored for the given
   *   namespace, or null if there are none. The namespaces
   *   "private_sunmsgr" and "private_storage" are kept in their own
   *   attributes; "private_old_user_props" and "private_old_user_acls"
   *   return the user properties and the presence access control list.
   *   Other namespaces are stored as "[namespace]xml" values.
   */
  public String getDynamicPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception
  {
    if ("private_sunmsgr".equalsIgnoreCase(namespace))
    {
      return getPrivateAttribute(user, DYNAMIC_PROPERTIES_ATTRIBUTE);
    } 
    else if ("private_storage".equalsIgnoreCase(namespace))
    {
      return getPrivateAttribute(user, DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE);
    }
    else if ("private_old_user_props".equalsIgnoreCase(namespace))
    {
      // These two namespaces give the same merged result as getPrivateSettings; only the other
      // namespaces read the dynamic attribute.
      Properties props = loadUserProperties(user);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      props.store(os, null);
      return os.toString();
    }
    else if ("private_old_user_acls".equalsIgnoreCase(namespace))
    {
      return getPresenceACL(user);
    }
                  
    String attrName = DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE;
    
    if (Log.dbgon())
		{
  		Log.debug("[LDAPUserSettings] getDynamicPrivateSettings attrName: " + attrName);
    }
    Set dvalues = (Set) user.getAttributeValues(DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE);
    if (dvalues == null)
      return null;
    
    String dxml = null;
    for (Iterator iterator = dvalues.iterator(); iterator.hasNext(); )
    {               
      String val = (String) iterator.next();
      dxml = extractValue(val, namespace);
      if (dxml != null)
      {
        break;
      }
    }
    return dxml;                                                   
  }  

  /**
  *   This method saves the new settings for the given namespace.
  */
  public void savePrivateSettings(CollaborationPrincipal user, String namespace, String xml) throws Exception
  {
  	// "private_old_user_props" and "private_old_user_acls" get no special case here, so saving
  	// them stores a tagged value in the private settings attribute and changes neither properties
  	// nor ACLs.
  	String attrName = PRIVATE_SETTINGS_ATTRIBUTE;

  	if ("private_sunmsgr".equalsIgnoreCase(namespace))
  	{
  		savePrivateAttribute(user, PROPERTIES_ATTRIBUTE, xml);
  		return;
  	}
  	else if ("private_storage".equalsIgnoreCase(namespace))
  	{
  		savePrivateAttribute(user, CONFERENCE_ROSTER_ATTRIBUTE, xml);
  		return;
  	}
  
  	Set values = (Set) user.getAttributeValues(attrName);
  	if (values == null)
  	{
  		values = new HashSet();
  	}

  	// Drop every value already tagged with this namespace so the set holds at most one per
  	// namespace. Values for other namespaces stay and are written back, since REPLACE rewrites the
  	// whole attribute.
  	for (Iterator iterator = values.iterator(); iterator.hasNext(); )
  	{
  		// check this attribute for namespace
  		String val = (String) iterator.next();
  		String x = extractValue(val, namespace);
  		if (x != null)
  		{
  			iterator.remove();
  		}
  	}
  	values.add(makeValue(namespace, xml));

  	Map attrMap = new HashMap();
  	attrMap.put(attrName, values);
  	saveUserAttributes(attrMap, user);
  }
}
