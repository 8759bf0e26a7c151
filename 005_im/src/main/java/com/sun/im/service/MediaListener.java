package com.sun.im.service;

/**
 * Hears the Jingle requests that reach this session.
 */
public interface MediaListener {

    /**
     * initiator asks target (this session's address) to start call id; sessionId is the id of
     * the request.
     */
    public void onInitiate(String id, String initiator, String target, String sessionId);

    public void onRedirect(String id, String redirectUrl);

    public void onTerminate(String id);
}
