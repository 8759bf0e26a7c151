// Stand-in for the monitoring framework: makes the server of an application's managed elements.
package com.sun.mfwk.instrum.server;

public class MfManagedElementServerFactory {
    public static MfManagedElementServer makeManagedElementServer() {
        return new MfManagedElementServer();
    }
}
