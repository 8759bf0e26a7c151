// Stand-in for the Access Manager SDK: the user store, opened with a session. It opens only
// for a session the session manager holds valid.
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

public class AMStoreConnection {
    public AMStoreConnection(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("invalid session");
        }
    }

    public AMUser getUser(String dn) throws SSOException {
        throw new SSOException("no user store for " + dn);
    }
}
