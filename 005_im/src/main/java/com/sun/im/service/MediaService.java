package com.sun.im.service;

/**
 * Voice calls set up by Jingle messages: a call is started with initiate, handed elsewhere with
 * redirect and ended with terminate; the media gateway is the component that bridges calls to
 * telephones.
 */
public interface MediaService {

    public void addListener(MediaListener listener);

    /**
     * Asks the user or gateway at address to start a call.
     */
    public void initiate(String address);

    /**
     * Tells the initiator of call id to call target instead.
     */
    public void redirect(String id, String initiator, String target) throws CollaborationException;

    /**
     * Ends call id with the party at target.
     */
    public void terminate(String id, String target) throws CollaborationException;

    /**
     * The domain of the media gateway the server lists, or null when there is none.
     */
    public String findMediaGateway();

    /**
     * The telephone address the user directory holds for uid, or null.
     */
    public String getAddress(String uid) throws CollaborationException;
}
