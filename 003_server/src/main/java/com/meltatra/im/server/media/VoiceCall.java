/*
 * Places one SIP call for a Jingle initiate request. Run looks up SIP addresses for both parties
 * through the media service and fills a CallParticipant with them. It then starts a
 * DirectCallHandler, whose MediaStatusListener ends the Jingle session when the call fails or
 * terminates.
 */
package com.meltatra.im.server.media;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;
import com.sun.voip.CallParticipant;
import com.sun.voip.server.DirectCallHandler;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.MediaService;

class VoiceCall
    implements Runnable {
    
    private String _initiator;
    private String _target;
    private CollaborationSession _session;
    private ServerConfig _config;
    private String _callid;

    public VoiceCall(CollaborationSession sess, String id, String initiator,
                     String target) {
        _initiator = initiator;
        _target = target;
        _session = sess;
	_config = ServerConfig.getServerConfig();
	_callid = id;
    }

    /**
     * If the media service has no address for uid, or throws, uid itself is returned, so the call
     * is still attempted with the plain user id.
     */
    private String getSipUrl(String uid) {
	try {
	    MediaService s = _session.getMediaService();
	    String url = s.getAddress(uid);

	    if (url != null) {
		if (Log.dbgon()) {
		    Log.debug("Address for " + uid + " is " + url);
		}
		return url;
	    }
	} catch (CollaborationException e) {
	    Log.printStackTrace("Exception when getting media service", e);
	}
	    
	Log.debug("Could not find address for " + uid);
	return uid;
    }

    public void run() {
	String sip1 = getSipUrl(_initiator);
	String sip2 = getSipUrl(_target);
	Log.info("Calling from " + sip1 + " to " + sip2);
	
	CallParticipant cp = new CallParticipant();

	// The initiator is set as the first party and the target as the second party of the direct
	// call.
	cp.setPhoneNumber(sip1);
	cp.setDisplayName(_initiator);
	cp.setName(_initiator);
	cp.setSecondPartyNumber(sip2);
	cp.setSecondPartyName(_target);

	DirectCallHandler ch = new DirectCallHandler(
	    cp, 
	    new MediaStatusListener(_session, _initiator, _target, _callid));
	ch.start();
    }
}
