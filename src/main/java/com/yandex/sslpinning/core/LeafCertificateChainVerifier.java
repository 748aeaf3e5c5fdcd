package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * <p>
 * Class is responsible for checking leaf certificate in certificate chain.
 */
public class LeafCertificateChainVerifier extends CertificateChainVerifier {

    /**
     * The subclass keeps its own reference because the parent field is private.
     */
    private StorageCertificateContainer mCertificateContainer;

    public LeafCertificateChainVerifier(StorageCertificateContainer storageCertificateContainer) {
        super(storageCertificateContainer);
        mCertificateContainer = storageCertificateContainer;
    }

    /**
     * Checks if leaf certificate in certificate chain is specified in
     * container.
     */
    @Override
    public boolean verifyChain(X509Certificate[] x509Certificates) {
        final boolean result;

        final Set<String> pins = mCertificateContainer.getPins();

        if (!pins.isEmpty()) {
            // Index 0 is taken as the leaf; an empty chain with non-empty pins throws
            // ArrayIndexOutOfBoundsException.
            X509Certificate leafCertificate = x509Certificates[0];
            result = pins.contains(TrustUtil.getFingerprint(leafCertificate));
        } else {
            result = false;
        }

        return result;
    }
}
