package com.sun.im.gateway.http;

/**
 * This session never connects. When its connection would start, it removes itself from the manager
 * and terminates, so no user is linked to it.
 */
public class RedirectHostComponentSession extends ComponentSession {

    /**
     * This flag makes sure the removal happens only once.
     */
    protected boolean removed = false;

    protected RedirectHostComponentSession(String hostInfo,
        String componentid, String password) {
        super(hostInfo, componentid, password);
    }

    protected void startConnectionThread() {
        synchronized (this) {
            if (!removed) {
                // we do not want the user to happen to link to this session
                ComponentSessionManager.removeSession(this);
            }
            removed = true;
            terminate();
        }
	}
}
