/*
 * Runs the three list checks for application pins. Each check passes the chain to a verifier built
 * once over the matching container of the given PinsContainer. Black and trust checks pass if any
 * certificate in the chain matches; the white check compares only the first (leaf) certificate.
 */
package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;

class AppListsVerifier implements ListsVerifier {

    private final CertificateChainVerifier mBlackVerifier;
    private final CertificateChainVerifier mWhiteVerifier;
    private final CertificateChainVerifier mTrustVerifier;

    AppListsVerifier(PinsContainer pinsContainer) {
        mBlackVerifier = new CertificateChainVerifier(pinsContainer.getBlackContainer());
        mWhiteVerifier = new LeafCertificateChainVerifier(pinsContainer.getWhiteContainer());
        mTrustVerifier = new CertificateChainVerifier(pinsContainer.getTrustContainer());
    }

    @Override
    public boolean verifyBlackList(X509Certificate[] x509Certificates) {
        return mBlackVerifier.verifyChain(x509Certificates);
    }

    @Override
    public boolean verifyWhiteList(X509Certificate[] x509Certificates) {
        return mWhiteVerifier.verifyChain(x509Certificates);
    }

    @Override
    public boolean verifyPinList(X509Certificate[] x509Certificates) {
        return mTrustVerifier.verifyChain(x509Certificates);
    }
}
