/*
 * Builds a TLS SSLContext with no key managers, so no client certificate is offered; the pinning
 * trust manager is the only trust manager, and the default random source is used.
 */
package com.yandex.sslpinning.core;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A TLS context whose server checks go through the pinning trust manager.
 */
class SSLContextBuilder {

    private final X509PinningTrustManager mTrustManager;

    SSLContextBuilder(X509PinningTrustManager trustManager) {
        mTrustManager = trustManager;
    }

    SSLContext build() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{mTrustManager}, null);
        return sslContext;
    }
}
