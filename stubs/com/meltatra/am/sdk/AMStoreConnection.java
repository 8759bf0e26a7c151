// Stand-in for the Access Manager SDK: the user store, opened with a session. It opens only
// for a session the session manager holds valid; its users are those of the stand-in's store
// (com.meltatra.am.util.UserFile).
package com.meltatra.am.sdk;

import com.meltatra.am.util.UserFile;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AMStoreConnection {
    public AMStoreConnection(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("invalid session");
        }
    }

    public AMUser getUser(String dn) throws SSOException {
        Properties p = UserFile.read();
        String uid = UserFile.find(p, "dn", dn);
        if (uid == null) {
            throw new SSOException("no user " + dn);
        }
        return new User(uid, p);
    }

    private static class User implements AMUser {
        final String uid;
        final Properties p;

        User(String uid, Properties p) {
            this.uid = uid;
            this.p = p;
        }

        private String get(String key) {
            return p.getProperty("user." + uid + "." + key);
        }

        public String getDN() {
            return get("dn");
        }

        public String getOrganizationDN() {
            return UserFile.organization(p, uid);
        }

        public Set getAssignedServices() {
            String s = get("services");
            return (s == null) ? Collections.EMPTY_SET : new HashSet(Arrays.asList(s.trim().split("\\s*,\\s*")));
        }

        /** The attribute's value, as a set of one; the password, services and organization are none. */
        public Set getAttribute(String name) {
            if (name.equalsIgnoreCase("uid")) {
                return Collections.singleton(uid);
            }
            String v = name.matches("(?i)password|services|organization") ? null : get(name.toLowerCase());
            return (v == null) ? null : Collections.singleton(v);
        }

        public Map getAttributes(Set names) {
            Map m = new HashMap();
            for (Iterator i = names.iterator(); i.hasNext(); ) {
                String name = (String) i.next();
                Set v = getAttribute(name);
                if (v != null) {
                    m.put(name, v);
                }
            }
            return m;
        }
    }
}
