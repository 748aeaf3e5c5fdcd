/*
 * Checks a certificate chain against the pin set of one container, comparing each certificate's
 * TrustUtil fingerprint with the set.
 */
package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;
import java.util.Set;

class CertificateChainVerifier {

    private StorageCertificateContainer mCertificateContainer;

    public CertificateChainVerifier(StorageCertificateContainer storageCertificateContainer) {
        mCertificateContainer = storageCertificateContainer;
    }

    /**
     * Checks if at least one certificate in certificate chain is specified in
     * container.
     */
    public boolean verifyChain(X509Certificate[] x509Certificates) {
        boolean result = false;

        final Set<String> pins = mCertificateContainer.getPins();

        // An empty pin set always yields false, so an empty list never matches; the loop stops at
        // the first hit.
        if (!pins.isEmpty()) {
            for (X509Certificate certificate : x509Certificates) {
                if (pins.contains(TrustUtil.getFingerprint(certificate))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
