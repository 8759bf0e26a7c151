// Stand-in for the Access Manager SDK: a change of a session.
package com.meltatra.sso;

public interface SSOTokenEvent {
    SSOToken getToken();

    int getType() throws SSOException;
}
