/*
 * Lazily creates one shared storage provider for persisted user settings, choosing the LDAP-backed
 * one when NMS.getPropStore() returns 1 and the file-backed one for any other value. Later calls
 * reuse that instance. The two protected property methods here only return null or do nothing.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Properties;

/**
 * User persisted settings
 */
public class UserSettings {
    static UserSettingsStorageProvider storage;
    
	public static UserSettingsStorageProvider get() {
	    if (storage == null) {
	        int store = NMS.getPropStore();
	        // 1 selects the LDAP store, anything else the file store
	        if (store == 1) {
	            storage = new LDAPUserSettings();
	        } else {
	            storage = new FileUserSettings();
	        }
	    }
	    return storage;
	}
	protected Properties getUserProperties(CollaborationPrincipal u) throws Exception {
	    return null;
	}
	protected void saveUserProperties(Properties p, CollaborationPrincipal u, boolean merge) throws Exception {
	}
}
