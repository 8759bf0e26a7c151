package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The buddy list: the current user's contacts from the personal store, by group.
 */
public class BuddyListManager extends Manager {

    static com.meltatra.im.client.util.SafeResourceBundle bundle = new com.meltatra.im.client.util.SafeResourceBundle("com.meltatra.im.client.manager.manager");

    /** group name -> List of uids */
    private static TreeMap _groups = new TreeMap();
    /** uid -> display name */
    private static Map _names = new HashMap();

    /**
     * The group of contacts that are in no group.
     */
    public static String getDefaultGroup() {
        return bundle.getString("default_group");
    }

    /**
     * Reads the contacts from the personal store.
     */
    public static void load() throws CollaborationException {
        Collection c = _personalStoreSession.getEntries("contact");
        synchronized (BuddyListManager.class) {
            _groups.clear();
            _names.clear();
            for (Iterator i = c.iterator(); i.hasNext();) {
                PersonalContact pc = (PersonalContact) i.next();
                put(pc.getEntryId(), pc.getDisplayName(), pc.getGroups());
            }
        }
    }

    private static void put(String uid, String name, Collection groups) {
        _names.put(uid, (name != null) ? name : StringUtility.getLocalPartFromAddress(uid));
        if (groups.isEmpty()) {
            groups = java.util.Collections.singletonList(getDefaultGroup());
        }
        for (Iterator g = groups.iterator(); g.hasNext();) {
            List members = group((String) g.next());
            if (!members.contains(uid)) {
                members.add(uid);
            }
        }
    }

    private static List group(String name) {
        List members = (List) _groups.get(name);
        if (members == null) {
            members = new ArrayList();
            _groups.put(name, members);
        }
        return members;
    }

    public static synchronized void clear() {
        _groups.clear();
        _names.clear();
        UserStatusManager.clear();
    }

    /**
     * The groups, in order; the default group is always among them.
     */
    public static synchronized String[] getBuddyListGroups() {
        group(getDefaultGroup());
        return (String[]) _groups.keySet().toArray(new String[_groups.size()]);
    }

    public static synchronized String[] getBuddyListGroupMembers(String group) {
        List members = (List) _groups.get(group);
        return (members == null) ? new String[0] : (String[]) members.toArray(new String[members.size()]);
    }

    /**
     * The contact's name in the buddy list, or null when uid is no contact.
     */
    public static synchronized String getDisplayName(String uid) {
        return (String) _names.get(uid);
    }

    /**
     * Stores uid (with the current user's domain when it has none) as a contact in the group
     * and asks to watch its presence.
     */
    public static void addContact(String uid, String group) throws CollaborationException {
        if (!StringUtility.hasDomain(uid)) {
            uid = StringUtility.appendDomainToAddress(uid, CurrentUserManager.getCurrentUserServer());
        }
        PersonalContact pc = (PersonalContact) _personalStoreSession.getEntry("contact", uid);
        if (pc == null) {
            pc = (PersonalContact) _personalStoreSession.createEntry("contact", uid);
        }
        pc.addToGroup(group);
        pc.save();
        _presenceSession.subscribe(pc.getEntryId());
        synchronized (BuddyListManager.class) {
            put(pc.getEntryId(), pc.getDisplayName(), pc.getGroups());
        }
    }
}
