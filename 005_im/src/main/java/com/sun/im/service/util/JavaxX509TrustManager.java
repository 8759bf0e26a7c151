/*
 * Leaves every TLS trust decision, for client and server chains alike, to a CertificateVerify, and
 * can wrap itself in a TLS socket factory. Both check methods go through check, which accepts a
 * chain only when the verifier returns true.
 */
package com.sun.im.service.util;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that leaves the decision on every certificate chain to a CertificateVerify.
 */
public class JavaxX509TrustManager implements X509TrustManager {

    private final CertificateVerify _verify;

    public JavaxX509TrustManager(CertificateVerify verify) {
        _verify = verify;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        check(chain);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        check(chain);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // The empty array names no issuers to a peer asked for a client certificate.
        return new X509Certificate[0];
    }

    private void check(X509Certificate[] chain) throws CertificateException {
        // A null verifier rejects every chain.
        if (_verify == null || !_verify.doYouTrustCertificate(chain)) {
            throw new CertificateException("certificate not trusted");
        }
    }

    /**
     * A TLS socket factory whose sockets trust what this manager trusts.
     */
    public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The null key managers and random source let the platform pick its defaults.
        ctx.init(null, new TrustManager[] { this }, null);
        return ctx.getSocketFactory();
    }
}
