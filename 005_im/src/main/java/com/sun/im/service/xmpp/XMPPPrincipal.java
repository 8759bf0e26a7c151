/*
 * Holds a session principal's fixed address, display name and domain, together with a map of named
 * value sets that callers set and read. Its string form is the address.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationPrincipal;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The principal of a session: its bare address, a display name and its domain.
 */
class XMPPPrincipal implements CollaborationPrincipal {

    private final String _uid;
    private final String _displayName;
    private final String _domain;
    private final Properties _properties = new Properties();
    private final Map _attributes = new HashMap();

    XMPPPrincipal(String uid, String displayName, String domain) {
        _uid = uid;
        _displayName = displayName;
        _domain = domain;
    }

    public String getUID() {
        return _uid;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getDomainName() {
        return _domain;
    }

    public String getProperty(String name) {
        return _properties.getProperty(name);
    }

    public Enumeration propertyNames() {
        return _properties.propertyNames();
    }

    /**
     * Get and set both lock the principal, so the HashMap is never read while it is being changed;
     * an unknown name gives null.
     */
    public synchronized Set getAttributeValues(String name) {
        return (Set) _attributes.get(name);
    }

    public synchronized void setAttributeValues(String name, Set values) {
        // The set is stored as given, so later changes by the caller show through.
        _attributes.put(name, values);
    }

    public String toString() {
        return _uid;
    }
}
