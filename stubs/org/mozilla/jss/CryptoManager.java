// Stand-in for the NSS crypto library (JSS). The JDK's SSL needs no crypto database, so
// initialize only records that it ran.
package org.mozilla.jss;

import org.mozilla.jss.crypto.AlreadyInitializedException;

public final class CryptoManager {
    private static boolean initialized;

    private CryptoManager() {}

    /** Where the crypto database lives. */
    public static class InitializationValues {
        public final String configDir;

        public InitializationValues(String configDir) { this.configDir = configDir; }
    }

    public static synchronized void initialize(InitializationValues values) throws AlreadyInitializedException {
        if (initialized) throw new AlreadyInitializedException();
        initialized = true;
    }
}
