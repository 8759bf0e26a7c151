// Stand-in for the Access Manager SDK: a single sign-on session.
package com.meltatra.sso;

import java.security.Principal;

public interface SSOToken {
    Principal getPrincipal() throws SSOException;

    SSOTokenID getTokenID();

    void addSSOTokenListener(SSOTokenListener listener) throws SSOException;

    /** Seconds since the session was last used. */
    long getIdleTime() throws SSOException;

    /** Minutes the session may stay idle. */
    long getMaxIdleTime() throws SSOException;
}
