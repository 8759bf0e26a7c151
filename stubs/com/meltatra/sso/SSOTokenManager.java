// Stand-in for the Access Manager SDK: the session manager. No Access Manager runs here, so it
// knows no sessions: it issues none and holds every token invalid.
package com.meltatra.sso;

import java.security.Principal;

public class SSOTokenManager {
    private static final SSOTokenManager instance = new SSOTokenManager();

    public static SSOTokenManager getInstance() throws SSOException {
        return instance;
    }

    public SSOToken createSSOToken(String tokenId) throws SSOException {
        throw new SSOException("unknown session: " + tokenId);
    }

    public SSOToken createSSOToken(Principal principal, String password) throws SSOException {
        throw new SSOException("no session service for " + principal.getName());
    }

    public boolean isValidToken(SSOToken token) {
        return false;
    }

    public void refreshSession(SSOToken token) throws SSOException {
        throw new SSOException("unknown session");
    }
}
