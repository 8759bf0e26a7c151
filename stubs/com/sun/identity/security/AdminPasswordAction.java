// Stand-in for the Access Manager SDK: gives the administrator password, taken from the system
// property com.meltatra.am.admin.password (null when unset).
package com.sun.identity.security;

import com.meltatra.am.util.SystemProperties;

import java.security.PrivilegedAction;

public class AdminPasswordAction implements PrivilegedAction {
    public Object run() {
        return SystemProperties.get("com.meltatra.am.admin.password");
    }
}
