/*
 * Receives Jingle requests from the component's media service. It turns each initiate request into
 * a VoiceCall, which runs on the XMPP session's worker threads. Redirect and terminate requests
 * are accepted but do nothing.
 */
package com.meltatra.im.server.media;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;

import com.sun.im.service.CollaborationSession;
import com.sun.im.service.MediaListener;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.XMPPSession;

class MediaComponentListener
    implements MediaListener {

    CollaborationSession _session;
    ServerConfig  _config;

    public MediaComponentListener(CollaborationSession sess) {
        _session = sess;
	_config = ServerConfig.getServerConfig();
    }

    public void onInitiate(String id, String initiator,
                           String target, String jingleid) {
	Log.debug("Component: got initiate request from " + initiator);

	// Only the local part of the target is kept, and the configured IIM domain is appended. A
	// target given in any domain is therefore called within this server's domain.
	target = StringUtility.getLocalPartFromAddress(target);
	target = 
	    StringUtility.appendDomainToAddress(
		target, _config.getConfigValue(MediaComponent.IIM_DOMAIN));
	// The initiator's resource is removed, so its SIP address lookup uses the bare address.
	VoiceCall call = new VoiceCall(_session, id,
				       StringUtility.removeResource(initiator),
				       target);
	((XMPPSession)_session).addWorkerRunnable(call);
    }

    public void onRedirect(String id, String redirurl) {
    }

    public void onTerminate(String id) {
    }
}
