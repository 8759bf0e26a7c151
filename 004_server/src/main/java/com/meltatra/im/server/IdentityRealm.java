package com.meltatra.im.server;

import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOToken;
import com.sun.im.identity.util.Auth;
import com.sun.im.provider.RealmException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * The identity realm: the LDAP directory of an Access Manager, whose sessions sign users on
 * (SSO). A user signed on that way must have the IM and presence services assigned; the
 * attributes come from the Access Manager user entry.
 */
public class IdentityRealm extends LDAPRealm {

    public IdentityRealm() throws RealmException, IOException {
        super();
    }

    void loadUserAttributes(SSOToken token, AMUser user, Map attributes, Set attributeNames)
        throws Exception {
        if (!Auth.isServicesAssigned(user))
            throw new RealmException("[Identity] IM services not assigned to " + user.getDN());
        attributes.putAll(user.getAttributes(attributeNames));
        attributes.put("dn", user.getDN());
    }
}
