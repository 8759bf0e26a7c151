// Stand-in for the NSS crypto library (JSS).
package org.mozilla.jss.crypto;

public class AlreadyInitializedException extends Exception {
    public AlreadyInitializedException() { super("CryptoManager is already initialized"); }
}
