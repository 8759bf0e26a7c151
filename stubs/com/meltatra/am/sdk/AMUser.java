// Stand-in for the Access Manager SDK: a user entry as the SDK shows it.
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;

import java.util.Map;
import java.util.Set;

public interface AMUser {
    String getDN();

    String getOrganizationDN() throws AMException, SSOException;

    Set getAssignedServices() throws AMException, SSOException;

    Set getAttribute(String name) throws AMException, SSOException;

    Map getAttributes(Set names) throws AMException, SSOException;
}
