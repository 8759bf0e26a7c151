/*
 * Makes a session for a component: it builds an XMPPSession with its second argument set to true
 * and logs in as a component. If that login fails, it logs the session out before passing the
 * exception on. Components cannot register.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.SecureRegistrationListener;

/**
 * Makes components' sessions: the login name is the component's address and the password its
 * secret.
 */
public class XMPPComponentSessionProvider extends XMPPSessionProvider {

    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException {
        XMPPSession s = new XMPPSession(serviceUrl, true, _info, null, _proxy);
        try {
            s.loginComponent(loginName, password, listener);
        } catch (CollaborationException e) {
            s.logout();
            throw e;
        }
        return s;
    }

    public void register(String serviceUrl, SecureRegistrationListener listener) throws CollaborationException {
        throw new CollaborationException("components do not register");
    }
}
