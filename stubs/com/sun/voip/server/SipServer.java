// Stand-in for the voice bridge (com.sun.voip), which can't be had here: its SIP stack. It
// opens no SIP port; it logs the stack's name and the address it would listen on.
package com.sun.voip.server;

import com.sun.voip.Logger;

import java.util.Properties;

public class SipServer {
    public SipServer(Properties properties) {
        Logger.println("SIP stack " + properties.getProperty("javax.sip.STACK_NAME") + " on "
            + properties.getProperty("javax.sip.IP_ADDRESS"));
    }
}
