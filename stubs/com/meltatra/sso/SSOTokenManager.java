// Stand-in for the Access Manager SDK: the session manager. No Access Manager runs here: the
// sessions are the session lines of the stand-in's store (com.meltatra.am.util.UserFile). A login
// adds one; a session is valid while its line is there, and its listeners are told once it is gone.
package com.meltatra.sso;

import com.meltatra.am.util.UserFile;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SSOTokenManager {
    private static final SSOTokenManager instance = new SSOTokenManager();

    public static SSOTokenManager getInstance() throws SSOException {
        return instance;
    }

    public SSOToken createSSOToken(String tokenId) throws SSOException {
        Properties p = UserFile.read();
        String uid = p.getProperty("session." + tokenId);
        if (uid == null) {
            throw new SSOException("unknown session: " + tokenId);
        }
        return new Token(tokenId, p.getProperty("user." + uid + ".dn", uid));
    }

    /** Logs in the user whose DN is the principal's name, and issues a session. */
    public SSOToken createSSOToken(Principal principal, String password) throws SSOException {
        Properties p = UserFile.read();
        String uid = UserFile.find(p, "dn", principal.getName());
        if (uid == null || password == null || !password.equals(p.getProperty("user." + uid + ".password"))) {
            throw new SSOException("login failed for " + principal.getName());
        }
        try {
            return new Token(UserFile.issue(uid), p.getProperty("user." + uid + ".dn"));
        } catch (IOException e) {
            throw new SSOException(e.toString());
        }
    }

    public boolean isValidToken(SSOToken token) {
        Token t = (Token) token;
        if (UserFile.read().containsKey("session." + t.id)) {
            return true;
        }
        t.ended();
        return false;
    }

    public void refreshSession(SSOToken token) throws SSOException {
        if (!isValidToken(token)) {
            throw new SSOException("session ended: " + token.getTokenID());
        }
        ((Token) token).lastUsed = System.currentTimeMillis();
    }

    private static class Token implements SSOToken, SSOTokenID {
        final String id;
        final String dn;
        long lastUsed = System.currentTimeMillis();
        List<SSOTokenListener> listeners = new ArrayList<>();

        Token(String id, String dn) {
            this.id = id;
            this.dn = dn;
        }

        public Principal getPrincipal() {
            return () -> dn;
        }

        public SSOTokenID getTokenID() {
            return this;
        }

        public synchronized void addSSOTokenListener(SSOTokenListener listener) {
            listeners.add(listener);
        }

        public long getIdleTime() {
            return (System.currentTimeMillis() - lastUsed) / 1000;
        }

        public long getMaxIdleTime() {
            return 30;
        }

        /** Tells the listeners that the session was destroyed (event type 3). */
        synchronized void ended() {
            SSOTokenEvent event = new SSOTokenEvent() {
                public SSOToken getToken() {
                    return Token.this;
                }

                public int getType() {
                    return 3;
                }
            };
            for (SSOTokenListener l : listeners) {
                l.ssoTokenChanged(event);
            }
            listeners.clear();
        }

        public String toString() {
            return id;
        }
    }
}
