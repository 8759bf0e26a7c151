package com.sun.im.service;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Takes part in registering a new account: it fills in the server's fields and hears the
 * outcome.
 */
public interface SecureRegistrationListener {

    /**
     * The map holds each field the server asks for (username, password, name, email, ...);
     * the listener puts the values in. False cancels the registration.
     */
    public boolean fillRegistrationInformation(Map fieldValuePairs, String server);

    /**
     * The server registers users at a web page instead.
     */
    public void redirected(URL url, String server);

    public void registered(String server);

    /**
     * errorCondition is "already_registered", "service_unavailable", "not_authorized", or
     * another condition of the server with '_' for '-'.
     */
    public void registrationFailed(String errorCondition, String errorText, String server);

    /**
     * The server's certificate is not trusted by this JVM: true accepts it.
     */
    public boolean onX509Certificate(X509Certificate[] chain);
}
