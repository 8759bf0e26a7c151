// Stand-in for the Access Manager SDK: a login to an organization. No Access Manager runs
// here: it asks for a user name and password, checks them against the users of that
// organization in the stand-in's store (com.meltatra.am.util.UserFile), and on success the
// session manager issues a session.
package com.sun.identity.authentication;

import com.meltatra.am.util.UserFile;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

public class AuthContext {
    public static class Status {
        public static final Status IN_PROGRESS = new Status();
        public static final Status SUCCESS = new Status();
        public static final Status FAILED = new Status();
    }

    private final String orgName;
    private Callback[] requirements;
    private Status status = Status.FAILED;
    private SSOToken token;

    public AuthContext(String orgName) throws LoginException {
        this.orgName = orgName;
    }

    public void login() throws LoginException {
        requirements = new Callback[] { new NameCallback("User Name:"), new PasswordCallback("Password:", false) };
        status = Status.IN_PROGRESS;
    }

    public boolean hasMoreRequirements() {
        return status == Status.IN_PROGRESS;
    }

    public Callback[] getRequirements() {
        return requirements;
    }

    public void submitRequirements(Callback[] callbacks) {
        status = Status.FAILED;
        String uid = ((NameCallback) callbacks[0]).getName();
        char[] password = ((PasswordCallback) callbacks[1]).getPassword();
        Properties p = UserFile.read();
        String dn = p.getProperty("user." + uid + ".dn");
        if (dn == null || password == null || !orgName.equalsIgnoreCase(UserFile.organization(p, uid))) {
            return;
        }
        try {
            token = SSOTokenManager.getInstance().createSSOToken(() -> dn, new String(password));
            status = Status.SUCCESS;
        } catch (SSOException e) {
            // wrong password
        }
    }

    public Status getStatus() {
        return status;
    }

    public SSOToken getSSOToken() throws LoginException {
        if (token == null) {
            throw new LoginException("not logged in to " + orgName);
        }
        return token;
    }
}
