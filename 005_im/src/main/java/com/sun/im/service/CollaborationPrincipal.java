package com.sun.im.service;

import java.util.Enumeration;
import java.util.Set;

/**
 * A user or a group known to the collaboration service. It is named by a uid of the form
 * local@domain and carries single-valued properties and multi-valued attributes.
 */
public interface CollaborationPrincipal {

    public String getUID();

    public String getDisplayName();

    public String getDomainName();

    public String getProperty(String name);

    public Enumeration propertyNames();

    /**
     * The values of a multi-valued attribute, or null when it has none.
     */
    public Set getAttributeValues(String name);

    public void setAttributeValues(String name, Set values);
}
