/*
 * Runs the list checks for library pins. Black and trust checks pass when any certificate in the
 * chain matches a pin of the matching container; the white check always returns false.
 */
package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;

class LibListsVerifier implements ListsVerifier {

    private final CertificateChainVerifier mBlackVerifier;
    private final CertificateChainVerifier mTrustVerifier;

    LibListsVerifier(PinsContainer pinsContainer) {
        // Only the black and trust containers are read; the white container is never used here.
        mBlackVerifier = new CertificateChainVerifier(pinsContainer.getBlackContainer());
        mTrustVerifier = new CertificateChainVerifier(pinsContainer.getTrustContainer());
    }

    @Override
    public boolean verifyBlackList(X509Certificate[] x509Certificates) {
        return mBlackVerifier.verifyChain(x509Certificates);
    }

    @Override
    public boolean verifyWhiteList(X509Certificate[] x509Certificates) {
        // no lib white lists
        return false;
    }

    @Override
    public boolean verifyPinList(X509Certificate[] x509Certificates) {
        return mTrustVerifier.verifyChain(x509Certificates);
    }
}
