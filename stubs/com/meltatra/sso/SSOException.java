// Stand-in for the Access Manager SDK: a single sign-on operation failed.
package com.meltatra.sso;

public class SSOException extends Exception {
    public SSOException(String message) {
        super(message);
    }
}
