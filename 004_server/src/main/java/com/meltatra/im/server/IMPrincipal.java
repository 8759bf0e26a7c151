package com.meltatra.im.server;

import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.JID;

/**
 * A user or group of this server. The uid is local@domain; an empty uid names the domain
 * itself, and a group made without a uid is named by its distinguished name. Properties and attributes share one table: a value is a String or
 * a Set of values.
 */
public class IMPrincipal implements CollaborationPrincipal {

    private String _uid;
    private String _domain;
    private String _dn;
    private String _displayName;
    private Hashtable _attrs = new Hashtable();

    public IMPrincipal(String uid, String domain) {
        this(uid, domain, null, null, null);
    }

    public IMPrincipal(String uid, String domain, String displayName) {
        this(uid, domain, null, displayName, null);
    }

    public IMPrincipal(String uid, String domain, String dn, String displayName) {
        this(uid, domain, dn, displayName, null);
    }

    public IMPrincipal(String uid, String domain, String dn, String displayName, String email) {
        _domain = domain;
        if (uid == null) _uid = dn;
        else if (uid.length() == 0) _uid = domain;
        else _uid = StringUtility.appendDomainToAddress(uid, domain);
        _dn = dn;
        _displayName = displayName;
        if (email != null) _attrs.put("mail", email);
    }

    public String getUID() {
        return _uid;
    }

    /**
     * The local part of the uid.
     */
    public String getName() {
        return StringUtility.getLocalPartFromAddress(_uid);
    }

    public String getDomainName() {
        return _domain;
    }

    public String getDisplayName() {
        return (_displayName != null) ? _displayName : getName();
    }

    public JID getJID() {
        return new JID(_uid);
    }

    public String getDistinguishedName() {
        return _dn;
    }

    public void setDistinguishedName(String dn) {
        _dn = dn;
    }

    /**
     * A single value; the first one of a multi-valued attribute.
     */
    public String getProperty(String name) {
        Object v = _attrs.get(name);
        return (v instanceof Set) ? StringUtility.getFirstAttr(v) : (String) v;
    }

    public void setProperty(String name, String value) {
        setAttribute(name, value);
    }

    public Enumeration propertyNames() {
        return _attrs.keys();
    }

    /**
     * The value as stored: a String or a Set.
     */
    public Object getValue(String name) {
        return _attrs.get(name);
    }

    public void setAttribute(String name, Object value) {
        if (value == null) _attrs.remove(name);
        else _attrs.put(name, value);
    }

    public Set getAttributeValues(String name) {
        Object v = _attrs.get(name);
        if (v == null || v instanceof Set) return (Set) v;
        return new HashSet(Collections.singleton(v));
    }

    public void setAttributeValues(String name, Set values) {
        setAttribute(name, values);
    }

    /**
     * Copies every entry; a Collection value is kept as a Set.
     */
    public void setAttributes(Map attributes) {
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object v = e.getValue();
            if (v instanceof java.util.Collection && !(v instanceof Set)) v = new HashSet((java.util.Collection) v);
            setAttribute((String) e.getKey(), v);
        }
    }

    /**
     * Principals are the same when their uids are, ignoring case.
     */
    public boolean equals(Object o) {
        return (o instanceof IMPrincipal) && _uid != null
            && _uid.equalsIgnoreCase(((IMPrincipal) o).getUID());
    }

    public int hashCode() {
        return (_uid == null) ? 0 : _uid.toLowerCase().hashCode();
    }

    public String toString() {
        return _uid;
    }
}
