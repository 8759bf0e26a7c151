// Stand-in for the Access Manager SDK: gives the administrator DN, taken from the system
// property com.meltatra.am.admin.dn (null when unset).
package com.sun.identity.security;

import com.meltatra.am.util.SystemProperties;

import java.security.PrivilegedAction;

public class AdminDNAction implements PrivilegedAction {
    public Object run() {
        return SystemProperties.get("com.meltatra.am.admin.dn");
    }
}
