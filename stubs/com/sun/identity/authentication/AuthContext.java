// Stand-in for the Access Manager SDK: a login to an organization. No Access Manager runs
// here, so every login fails.
package com.sun.identity.authentication;

import com.meltatra.sso.SSOToken;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

public class AuthContext {
    public static class Status {
        public static final Status SUCCESS = new Status();
        public static final Status FAILED = new Status();
    }

    private final String orgName;

    public AuthContext(String orgName) throws LoginException {
        this.orgName = orgName;
    }

    public void login() throws LoginException {
        throw new LoginException("no login service for " + orgName);
    }

    public boolean hasMoreRequirements() {
        return false;
    }

    public Callback[] getRequirements() {
        return new Callback[0];
    }

    public void submitRequirements(Callback[] callbacks) {
    }

    public Status getStatus() {
        return Status.FAILED;
    }

    public SSOToken getSSOToken() throws LoginException {
        throw new LoginException("not logged in to " + orgName);
    }
}
