package com.yandex.sslpinning.core;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that also checks certificates against pin, white and black lists and reports
 * failures to listeners.
 */
public interface X509PinningTrustManager extends X509TrustManager {
    /**
     * Adds listener for tracking
     * certificates validation/pinning errors
     *
     * @param listener pinning listener
     */
    void addPinningListener(PinningListener listener);

    /**
     * Remove listener for tracking
     * certificates validation/pinning errors
     *
     * @param listener pinning listener
     */
    boolean removePinningListener(PinningListener listener);

    /**
     * Returns container of pinning certificates
     */
    CertificateContainer getPinListContainer();

    /**
     * Returns white list certificate container
     */
    CertificateContainer getWhiteListContainer();

    /**
     * Returns black list certificate container
     */
    CertificateContainer getBlackListContainer();
}
