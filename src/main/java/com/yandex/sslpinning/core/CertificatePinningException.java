package com.yandex.sslpinning.core;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Exception that is thrown when there is no pinned certificate among
 * certificate chain.
 */
public class CertificatePinningException extends CertificateException {

    private TrustIssue mTrustIssue;

    public CertificatePinningException(TrustIssue trustIssue) {
        // The message lists only each certificate's issuer, one per line.
        super("There is not pinned certificates among chain " +
                certificateChainToString(trustIssue.getUntrustedChain()));
        mTrustIssue = trustIssue;
    }

    private static String certificateChainToString(X509Certificate[] certificateChain) {
        final StringBuilder certificates = new StringBuilder();
        for (X509Certificate certificate : certificateChain) {
            certificates.append("ISSUER=" + certificate.getIssuerDN().toString() + "\n");
        }
        return certificates.toString();
    }

    /**
     * @return the untrusted certificate chain of the trust issue
     */
    public X509Certificate[] getCertificateChain() {
        return mTrustIssue.getUntrustedChain();
    }

    /**
     * @return the trust issue this exception was created for
     */
    public TrustIssue getTrustIssue() {
        return mTrustIssue;
    }
}
