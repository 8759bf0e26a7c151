package com.sun.im.service.util;

import java.security.cert.X509Certificate;

/**
 * Decides whether a certificate chain presented by a peer is trusted.
 */
public interface CertificateVerify {

    public boolean doYouTrustCertificate(X509Certificate[] chain);
}
