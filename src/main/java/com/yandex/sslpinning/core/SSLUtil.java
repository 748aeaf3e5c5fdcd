/*
 * Completes network channel parameters so they carry an SSL context, creating a pinning trust
 * manager and a context only when no context was supplied.
 */
package com.yandex.sslpinning.core;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

class SSLUtil {

  @SuppressWarnings("deprecation")
  static NetworkChannelParams fillClientParams(Context context, NetworkChannelParams params) throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext sslContext = params.sslContext;
    X509PinningTrustManager pinningTrustManager = params.pinningTrustManager;

    if (sslContext == null) {
      if (pinningTrustManager == null) {
        pinningTrustManager = new PinningTrustManager(context, params.trustConfiguration);
      }
      sslContext = new SSLContextBuilder(pinningTrustManager).build();
    }

    params.sslContext = sslContext;
    params.pinningTrustManager = pinningTrustManager;

    return params;
  }

}
