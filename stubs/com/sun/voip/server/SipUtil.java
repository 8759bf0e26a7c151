// Stand-in for the voice bridge (com.sun.voip), which can't be had here: the SIP helpers, which
// have nothing to prepare since no SIP messages are made.
package com.sun.voip.server;

public final class SipUtil {
    private SipUtil() {
    }

    public static void initialize() {
    }
}
