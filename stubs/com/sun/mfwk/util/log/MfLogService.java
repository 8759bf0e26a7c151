// Stand-in for the monitoring framework: its log service, handed to java.util.logging.
package com.sun.mfwk.util.log;

import java.util.logging.Logger;

public class MfLogService {
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
