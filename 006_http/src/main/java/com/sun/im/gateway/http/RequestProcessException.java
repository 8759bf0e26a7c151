package com.sun.im.gateway.http;

/**
* Used when AuthHandler returns false from its handleRequest method
*/
public class RequestProcessException extends Exception {
    /**
     * SimpleAuthHandler.handleRequest throws this when processInputRequest returns false.
     */
    public RequestProcessException(String msg) {
        super(msg);
    }

    public RequestProcessException(Throwable th) {
        super(th);
    }

    public RequestProcessException(String msg, Throwable th) {
        super(msg, th);
    }
}
