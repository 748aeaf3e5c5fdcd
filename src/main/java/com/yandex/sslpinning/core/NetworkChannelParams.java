package com.yandex.sslpinning.core;

import javax.net.ssl.SSLContext;

/**
 * Filled in by the builder setters and completed by SSLUtil.fillClientParams before a client is
 * built.
 */
class NetworkChannelParams {

    //Set of common channel parameters, which make configuration
    SSLContext sslContext;
    X509PinningTrustManager pinningTrustManager;
    TrustConfiguration trustConfiguration;
}
