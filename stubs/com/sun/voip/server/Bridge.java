// Stand-in for the voice bridge (com.sun.voip), which can't be had here: the bridge's
// location, logged.
package com.sun.voip.server;

import com.sun.voip.Logger;

public final class Bridge {
    private Bridge() {
    }

    public static void setBridgeLocation(String location) {
        Logger.println("bridge location " + location);
    }
}
