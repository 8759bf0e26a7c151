package com.meltatra.im.server;

import java.security.cert.X509Certificate;

import org.mozilla.jss.ssl.SSLCertificateApprovalCallback;

/**
 * Decides on the certificate of a server reached over SSL: it is accepted while it is within
 * its validity period.
 */
public class ApprovalCallback implements SSLCertificateApprovalCallback {

    private static ApprovalCallback _instance = new ApprovalCallback();

    static ApprovalCallback getInstance() {
        return _instance;
    }

    public boolean approve(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            Log.warning("[SSL] certificate of " + cert.getSubjectX500Principal() + " refused: " + e);
            return false;
        }
    }
}
