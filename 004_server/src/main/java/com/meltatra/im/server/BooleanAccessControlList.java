package com.meltatra.im.server;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The contents of a BooleanAcl file: the users and groups listed, and the access of everyone
 * else.
 */
public class BooleanAccessControlList {

    private Vector _entries = new Vector();
    private boolean _default = true;

    public void add(IMPrincipal p) {
        if (!_entries.contains(p)) _entries.add(p);
    }

    /**
     * The IMPrincipal entries.
     */
    public Enumeration entries() {
        return _entries.elements();
    }

    public boolean getDefault() {
        return _default;
    }

    public void setDefault(boolean access) {
        _default = access;
    }
}
