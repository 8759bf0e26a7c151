/*
 * Maps uids to principals so that the same user yields the same object each time. getPrincipal
 * strips the resource, gives a bare name the current user's server as its domain, returns the
 * current user's own principal for their uid, and otherwise returns a User that is created and
 * cached on first request. The array and Vector forms run each uid through that path. A User's
 * display name is looked up in the buddy list on every call, so it follows later changes there.
 */
package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The principals of the users the client meets, by uid (a bare address; a uid without a
 * domain is taken to be in the current user's domain). Their display name is the one in the
 * buddy list, else the uid's local part.
 */
public class UserCache {

    /**
     * Keyed by the normalized uid, after the resource is removed and the domain added. Nothing
     * here removes entries, so repeated lookups return the same User with its attributes.
     */
    private static Map _cache = new HashMap();

    public static synchronized CollaborationPrincipal getPrincipal(String uid) {
        if (uid == null) {
            return null;
        }
        uid = StringUtility.removeResource(uid);
        // A uid with no domain gets the current user's server as its domain. When no server is
        // known, the bare name stays as it is and is cached that way.
        if (!StringUtility.hasDomain(uid) && CurrentUserManager.getCurrentUserServer() != null) {
            uid = StringUtility.appendDomainToAddress(uid, CurrentUserManager.getCurrentUserServer());
        }
        CollaborationPrincipal me = CurrentUserManager.getCurrentPrincipal();
        // The comparison ignores case, so the current user's uid in any letter case returns their
        // own principal rather than a User.
        if (me != null && me.getUID().equalsIgnoreCase(uid)) {
            return me;
        }
        User u = (User) _cache.get(uid);
        if (u == null) {
            u = new User(uid);
            _cache.put(uid, u);
        }
        return u;
    }

    /**
     * A null uid in the array gives a null entry; a null array throws on its length.
     */
    public static CollaborationPrincipal[] getPrincipal(String[] uids) {
        CollaborationPrincipal[] p = new CollaborationPrincipal[uids.length];
        for (int i = 0; i < uids.length; i++) {
            p[i] = getPrincipal(uids[i]);
        }
        return p;
    }

    public static String getDisplayName(String uid) {
        CollaborationPrincipal p = getPrincipal(uid);
        return (p == null) ? null : p.getDisplayName();
    }

    public static Vector getPrincipalVectorFromUids(String[] uids) {
        return Manager.getVectorFromArray(getPrincipal(uids));
    }

    /** Another user. */
    private static class User implements CollaborationPrincipal {
        private final String _uid;
        private final Properties _properties = new Properties();
        private final Map _attributes = new HashMap();

        User(String uid) {
            _uid = uid;
        }

        public String getUID() {
            return _uid;
        }

        public String getDisplayName() {
            String name = BuddyListManager.getDisplayName(_uid);
            return (name != null) ? name : StringUtility.getLocalPartFromAddress(_uid);
        }

        public String getDomainName() {
            return StringUtility.getDomainFromAddress(_uid, null);
        }

        public String getProperty(String name) {
            return _properties.getProperty(name);
        }

        public Enumeration propertyNames() {
            return _properties.propertyNames();
        }

        public synchronized Set getAttributeValues(String name) {
            return (Set) _attributes.get(name);
        }

        public synchronized void setAttributeValues(String name, Set values) {
            _attributes.put(name, values);
        }

        public String toString() {
            return getDisplayName();
        }
    }
}
