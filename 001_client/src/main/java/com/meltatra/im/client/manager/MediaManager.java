/*
 * Routes voice calls through a media gateway, using static state shared by all callers. init must
 * run first: when enable_media is true, it fetches the session's MediaService into _voipService
 * and registers a listener, which makeCall and isMediaEnabled then rely on. The listener sends
 * each incoming call on to the user's own local ID at the gateway, follows redirects by starting a
 * new call, and shows a dialog when a call ends.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import javax.swing.JOptionPane;

import com.sun.im.service.MediaListener;
import com.sun.im.service.MediaService;
import com.sun.im.service.util.StringUtility;

/**
 * A class to implement the client to server communications for voice service
 */
public class MediaManager extends Manager {

    /**
     * The private constructor stops callers from creating instances; every member is static.
     */
    private MediaManager() {
    }

    public static String PARAM_ENABLE_MEDIA = "enable_media";

    /**
     * Checked by init and isMediaEnabled; while it is false, init leaves _voipService null.
     */
    public static boolean enable_media = false;

    public static MediaService _voipService = null;

    /**
     * Indicates whether the user has voip capability or not
     * 
     */
    public static boolean isMediaEnabled() {
        if (enable_media) {
            // A true result needs both the flag and a gateway reported by the service; with the
            // flag off, the service is never queried.
            if (_voipService.findMediaGateway() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enable media services for the user
     */
    public static void init() throws CollaborationException {
        if (enable_media) {
            Out("Enabling media services");
            _voipService = _session.getMediaService();
            _voipService.addListener(new MediaClientListener());
        }
    }

    /**
     * Start a voice call with the specified ID.
     */
    public static void makeCall(String someone) {
        Out("Starting voice call with " + someone);
        _voipService.initiate(someone);
    }

    static class MediaClientListener implements MediaListener {
        public void onRedirect(String id, String redirlocation) {
            Out("Got redirected to " + redirlocation);
            // Follows the redirect by starting a new call to the given location; the id of the
            // redirected call is not used.
            _voipService.initiate(redirlocation);
        }

        public void onInitiate(String id, String initiator, String target, String sessionid) {
            Out("Received a media call from " + initiator);
            try {
                String userid = _session.getPrincipal().getUID();
                String uid = StringUtility.getLocalPartFromAddress(userid);
                // Example: UID jdoe@host with gateway gw gives the redirect target jdoe@gw.
                String redirurl = uid + "@" + _voipService.findMediaGateway();
                Out("Redirecting call to gateway " + redirurl);
                _voipService.redirect(id, initiator, redirurl);
            } catch (CollaborationException e) {
                // Failures are only logged, so the incoming call gets no redirect from this
                // handler.
                Out(e);
            }
        }

        public void onTerminate(String id) {
            Out("Received a terminate request");

            SafeResourceBundle managerBundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");
            String title = managerBundle.getString("call_terminate_title");
            String message = managerBundle.getString("call_terminate_message");
            // The English fallbacks apply whenever the bundle returns null for a key.
            if (null == title) {
                title = "Call Terminated";
            }
            if (null == message) {
                message = "The Voice Call has been terminated";
            }
            // A null parent ties the dialog to no window, and showMessageDialog is modal, so this
            // callback blocks until the user dismisses it.
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE);
        }
    }
}
