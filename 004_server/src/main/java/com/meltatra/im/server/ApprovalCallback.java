package com.meltatra.im.server;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.mozilla.jss.ssl.SSLCertificateApprovalCallback;

/**
 * Decides on the certificate of a server reached over SSL: it is accepted when it is within its
 * validity period and issued by an authority that this JVM trusts.
 */
public class ApprovalCallback implements SSLCertificateApprovalCallback {

    private static ApprovalCallback _instance = new ApprovalCallback();

    static ApprovalCallback getInstance() {
        return _instance;
    }

    public boolean approve(X509Certificate cert) {
        try {
            cert.checkValidity();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(new X509Certificate[] { cert }, "UNKNOWN");
            return true;
        } catch (Exception e) {
            Log.warning("[SSL] certificate of " + cert.getSubjectX500Principal() + " refused: " + e);
            return false;
        }
    }
}
