// Stand-in for the Access Manager SDK: told when a session changes or ends.
package com.meltatra.sso;

public interface SSOTokenListener {
    void ssoTokenChanged(SSOTokenEvent event);
}
