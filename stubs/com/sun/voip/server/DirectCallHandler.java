// Stand-in for the voice bridge (com.sun.voip), which can't be had here: places a call between
// the two parties of a CallParticipant on a thread of its own and reports its status to the
// listener. No telephone network is behind it: a call between two numbers it can dial
// (telephone numbers, sip: or tel: addresses) is initiated, established and, with no line to
// carry it, terminated at once; a call to anything else is initiated and fails. Each step goes
// to the bridge's log.
package com.sun.voip.server;

import com.sun.voip.CallParticipant;
import com.sun.voip.Logger;

public class DirectCallHandler extends Thread {
    private final CallParticipant cp;
    private final DirectCallStatusListener listener;

    public DirectCallHandler(CallParticipant cp, DirectCallStatusListener listener) {
        super("call " + cp.getName());
        this.cp = cp;
        this.listener = listener;
    }

    static boolean dialable(String number) {
        return number != null && (number.matches("\\+?[0-9][0-9 ()./-]*")
            || number.startsWith("sip:") || number.startsWith("tel:"));
    }

    public void run() {
        String name = cp.getName();
        String call = cp.getPhoneNumber() + " (" + cp.getDisplayName() + ") to " + cp.getSecondPartyNumber()
            + " (" + cp.getSecondPartyName() + ")";
        Logger.println("call from " + call + " initiated");
        listener.initiated(name);
        for (String number : new String[] { cp.getPhoneNumber(), cp.getSecondPartyNumber() }) {
            if (!dialable(number)) {
                Logger.println("call from " + call + " failed: cannot dial " + number);
                listener.failed(name);
                return;
            }
        }
        Logger.println("call from " + call + " established");
        listener.established(name);
        Logger.println("call from " + call + " terminated");
        listener.terminated(name);
    }
}
