package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.jabberstudio.jso.JID;

/**
 * Iplanet message server specific group
 */
public class NMSGroup extends IMPrincipal implements CollaborationGroup {
    // list of principals that belong to the group
    private IMPrincipal principals[] = new IMPrincipal[0];

    // set of all UIDs, for fast access
    private HashSet UIDSet = new HashSet();

    /**
     * principals and UIDSet start out consistent: an empty array and an empty set.
     */
    private boolean updateArray = false;

    private String _filter, _scope;

    public NMSGroup(String dn, String domain, String displayName) {
        super(null, domain, dn, displayName);
    }

    public NMSGroup(String dn, String domain, String displayName, String filter, String scope) {
        super(null, domain, dn, displayName);
        _filter = filter;
        _scope = scope;
    }

    /**
     * Dynamic groups are defined by a filter, as opposed to an enumeration of all members.
     * @return true if the group is dynamic; false if static.
     */
    public boolean isDynamic() {
        // A group with a filter is dynamic. Its membership is resolved by RealmManager, not by
        // UIDSet.
        return _filter != null;
    }

    /**
     * @return filter for filter-based group membership
     */
    public String getFilter() {
        return _filter;
    }

    /**
     * @return scope for filter-based group membership
     */
    public String getScope() {
        return _scope;
    }

    protected synchronized void update(IMPrincipal p[]) {
        // A null array leaves UIDSet empty, but getMembers() then returns null.
        principals = p;
        updateSet();
    }

    private void updateSet() {
        UIDSet.clear();
        if (principals == null) return;
        // add the uids as a set.. all lookups are case insensitive
        for (int i = 0; i < principals.length; i++)
            UIDSet.add(principals[i].getUID().toLowerCase());
    }

    /**
     * Returns whether this Group has the given user as a member
     *
     * @param p
     *            the user to check
     * @exception RealmException
     *                Exception when user is not authorized
     */
    public synchronized boolean hasMember(IMPrincipal p)
            throws RealmException {
        Log.debug("searching for " + p.getUID() + " in " + getUID());
        if (isDynamic()) {
            return RealmManager.isMemberOfGroup(p, this);
        } else {
            // UIDs are stored lowercased, so membership checks ignore case.
            return UIDSet.contains(p.getUID().toLowerCase());
        }
    }

    /**
     * Gets an array containing all of the members of this group.
     *
     * @return the list of the members of this group.
     */
    public synchronized IMPrincipal[] getMembers() throws RealmException {

        return principals;
    }

    /**
     * Adds the given member to this group. Methods in CollaborationProvider are responsible for doing access control
     * in determining if the user is allowed to perform this operation on the group.
     *
     * @param p
     *            the user to add.
     */
    public synchronized void addMember(IMPrincipal p) {
        String uid = p.getUID().toLowerCase();
        if (!UIDSet.contains(uid)) {
            UIDSet.add(uid);
            IMPrincipal[] old = (principals == null) ? new IMPrincipal[0] : principals;
            principals = Arrays.copyOf(old, old.length + 1);
            principals[old.length] = p;
        }
    }

    /**
     * Removes the given member from this group. Methods in CollaborationProvider are responsible for doing access
     * control in determining if the user is allowed to perform this operation on the group.
     *
     * @param uid
     *            the uid of the user to remove.
     */
    public synchronized void removeMember(String uid) {
        if (UIDSet.remove(uid.toLowerCase()) && principals != null) {
            ArrayList rest = new ArrayList();
            for (int i = 0; i < principals.length; i++)
                if (!principals[i].getUID().equalsIgnoreCase(uid)) rest.add(principals[i]);
            principals = (IMPrincipal[]) rest.toArray(new IMPrincipal[rest.size()]);
        }
    }

    /**
     * A group is addressed as domain/<escaped DN>, as JIDUtil.decodedResource reads it back.
     */
    public JID getJID() {
        return new JID(null, getDomainName(), StringUtility.quoteSpecialCharacters(getDistinguishedName()));
    }

    /*****
     * Returns a printable string for the group.
     */
    public String toString() {
        return super.toString();
    }
}
