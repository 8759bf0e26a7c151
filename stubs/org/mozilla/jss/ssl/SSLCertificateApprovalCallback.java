// Stand-in for the NSS crypto library (JSS): decides whether a peer's certificate is accepted.
package org.mozilla.jss.ssl;

import java.security.cert.X509Certificate;

public interface SSLCertificateApprovalCallback {
    boolean approve(X509Certificate cert);
}
