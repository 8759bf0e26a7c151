// Stand-in for the Access Manager SDK: a directory operation of the SDK failed.
package com.meltatra.am.sdk;

public class AMException extends Exception {
    public AMException(String message) {
        super(message);
    }
}
