/*
 * Checks certificate chains against the platform's default X.509 trust managers, which the
 * constructor loads once; verifyChain asks each of them in turn and getAcceptedIssuers merges
 * their issuers.
 */
package com.yandex.sslpinning.core;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SystemChainVerifier {

  private Collection<X509TrustManager> m509SystemTrustManagers = new ArrayList<>();

  private static final String AUTH_TYPE = "RSA";

  public SystemChainVerifier() throws NoSuchAlgorithmException, KeyStoreException {
    TrustManagerFactory trustManagerFactory = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null key store makes the factory use the system's default trusted CA store.
    trustManagerFactory.init((KeyStore) null);
    for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
      if (trustManager instanceof X509TrustManager) {
        m509SystemTrustManagers.add((X509TrustManager) trustManager);
      }
    }
  }

  /**
   * Returns true only if every loaded trust manager accepts the chain; the first
   * CertificateException stops the loop and yields false. With no managers loaded, the loop is
   * empty and the result is true.
   */
  public boolean verifyChain(X509Certificate[] untrustedChain) {

    try {
      for (X509TrustManager tm : m509SystemTrustManagers) {
        tm.checkServerTrusted(untrustedChain, AUTH_TYPE);
      }
      return true;
    } catch (CertificateException ignored) {
    }
    return false;
  }

  /**
   * Concatenates the issuers of all managers in order, without removing duplicates.
   */
  public X509Certificate[] getAcceptedIssuers() {
    ArrayList<X509Certificate> certificates = new ArrayList<>();
    for (X509TrustManager tm : m509SystemTrustManagers) {
      certificates.addAll(Arrays.asList(tm.getAcceptedIssuers()));
    }
    return certificates.toArray(new X509Certificate[certificates.size()]);
  }
}
