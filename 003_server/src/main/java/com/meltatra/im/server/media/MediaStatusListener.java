/*
 * Receives status callbacks for a single direct SIP call. When the call fails or ends, it sends a
 * Jingle terminate for the stored call id to the initiator. Initiated and established events are
 * ignored.
 */
package com.meltatra.im.server.media;

import com.sun.voip.server.DirectCallStatusListener;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.MediaService;

public class MediaStatusListener implements DirectCallStatusListener {
    CollaborationSession _session;
    String _initiator;
    String _target;
    String _id; // call id

    public MediaStatusListener(CollaborationSession sess,
			       String initiator,
			       String target,
			       String id) {
	_session = sess;
	_initiator = initiator;
	_target = target;
	_id = id;
    }

    public void initiated(String name) {
    }

    public void established(String name) {
    }

    public void failed(String name) {
	try {
	    MediaService service =
                _session.getMediaService();
	    // A CollaborationException here is swallowed, so a terminate that fails is neither retried
	    // nor logged.
	    service.terminate(_id, _initiator);
	} catch (CollaborationException e) {
	}
    }

    public void terminated(String name) {
	try {
	    MediaService service =
                _session.getMediaService();
	    service.terminate(_id, _initiator);
	} catch (CollaborationException e) {
	}
    }
}
