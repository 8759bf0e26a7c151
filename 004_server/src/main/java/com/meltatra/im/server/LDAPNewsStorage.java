/*
 * Stores news nodes in LDAP exactly as group chats are stored, but under the ou=sunNews container
 * with the sunIMNews object class and the news attributes, and runs the pubsub migration; the
 * messages themselves are kept on disk through a FileNewsStorage.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;

import java.io.File;

public class LDAPNewsStorage extends LDAPGroupChatStorage implements NewsStorageProvider {
	
	private static final String NEWS_OBJECTCLASS = "sunIMNews"; //$NON-NLS-1$
	
	private static final String NEWS_AFFILIATIONS_ATTR = "sunIMNewsAffiliations"; //$NON-NLS-1$
    
	private static final String NEWS_CONFIGURATION_ATTR = "sunIMNewsConfiguration"; //$NON-NLS-1$

	private static final String newsFilterConfigName = "iim_ldap.newsfilterattr"; //$NON-NLS-1$

	private static final String newsContainerConfigName = "iim_ldap.newscontainer"; //$NON-NLS-1$

	private static final String newsContainerDef = "ou=sunNews"; //$NON-NLS-1$

	private static final String newsSearchFilterDef =
		"(&(objectclass=sunIMNews)(uid={0}))"; //$NON-NLS-1$
	
	/**
	 * Every message method delegates to this file store, keyed by the same node id.
	 */
	FileNewsStorage _fns = new FileNewsStorage();
	
	public LDAPNewsStorage() throws Exception{
		super(newsContainerDef, newsContainerConfigName, NEWS_OBJECTCLASS, NEWS_AFFILIATIONS_ATTR, NEWS_CONFIGURATION_ATTR, 
				newsFilterConfigName, newsSearchFilterDef, "pubsub"); //$NON-NLS-1$
	}

	 public void saveMessage(String id, String msgId, String xml) throws Exception {
		 _fns.saveMessage(id, msgId, xml);
	 }
	
	 public void deleteMessage(String id, String msgId) throws Exception {
		 _fns.deleteMessage(id, msgId);
	 }
	
	 public void deleteMessages(String id) throws Exception  {
		 _fns.deleteMessages(id);
	 }
	
	 public String getMessage(String id, String msgId) throws Exception {
		return _fns.getMessage(id, msgId);
	 }
	
	 /**
	  * The directory is looked up with the same true flag that destroy uses before its message ids
	  * are listed.
	  */
	 public String[] getMessageIds(String id) throws Exception {
		_fns.getDirectory(id, true);
		return _fns.getMessageIds(id);
	 }

	/**
	 * The LDAP entry goes first; because the parent logs unbind failures rather than throwing
	 * them, the message directory is still removed after such a failure.
	 */
	public void destroy(String id) throws Exception {
		super.destroy(id);
		
		File dir = _fns.getDirectory(id, true);
		_fns.removeDirectory(dir);
	}
	
}
