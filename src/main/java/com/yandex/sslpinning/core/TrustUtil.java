/*
 * Shared pinning helpers: SHA-256 public-key fingerprints and the pin check used by certificate
 * containers, network handlers whose TLS trust can be limited to given certificates, and checks of
 * whether a TrustConfiguration departs from its defaults.
 */
package com.yandex.sslpinning.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import com.yandex.sslpinning.core.tinynet.HttpClientStack;
import com.yandex.sslpinning.core.tinynet.HttpStack;
import com.yandex.sslpinning.core.tinynet.HurlStack;
import com.yandex.sslpinning.core.tinynet.Network;
import com.yandex.sslpinning.core.tinynet.NetworkHandler;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;

class TrustUtil {

  static final String TRUST_TYPE = "TRUST";
  static final String BLACK_TYPE = "BLACK";
  static final String WHITE_TYPE = "WHITE";
  static final String LIB_TRUST_TYPE = "LIB-TRUST";
  static final String LIB_BLACK_TYPE = "LIB-BLACK";
  static final String LIB_FILE_STORAGE_NAME = "lib";
  static final long BLOCK_TIMEOUT_MILLIS = 1000 * 30;

  /**
   * Hashes the encoded public key rather than the whole certificate, so a re-issued certificate
   * with the same key keeps its pin; the 32-byte digest becomes 44 Base64 characters with no line
   * breaks.
   */
  @TargetApi(Build.VERSION_CODES.FROYO)
  static String getFingerprint(X509Certificate cert) {
    try {
      MessageDigest dgst = MessageDigest.getInstance("SHA-256");
      byte[] publicKey = cert.getPublicKey().getEncoded();
      byte[] key = dgst.digest(publicKey);
      return Base64.encodeToString(key, Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException ex) {
      throw new AssertionError(ex);
    }
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  static void checkPin(String pin) {
    if (Base64.decode(pin, Base64.NO_WRAP).length != 32) {
      throw new IllegalArgumentException("pin has bad length");
    }
  }

  @SuppressWarnings({"deprecation"})
  static NetworkHandler newNetworkHandler(Class clazz) throws GeneralSecurityException, IOException {
    return newNetworkHandler(getWhiteListCertificates(clazz));
  }

  static NetworkHandler newNetworkHandler(List<X509Certificate> certificates) throws GeneralSecurityException, IOException {

    // Stays null when no certificates are given, so SSLContext.init falls back to the platform's
    // default trust managers.
    TrustManager[] customTms = null;

    if (certificates != null && !certificates.isEmpty()) {
      String storeType = KeyStore.getDefaultType();
      KeyStore keyStore = KeyStore.getInstance(storeType);
      keyStore.load(null, null);

      // Each certificate becomes a trusted entry with alias ca0, ca1 and so on, so the resulting
      // managers trust only chains ending in these certificates.
      for (int i = 0; i < certificates.size(); ++i) {
        keyStore.setCertificateEntry("ca" + i, certificates.get(i));
      }

      String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
      tmf.init(keyStore);
      customTms = tmf.getTrustManagers();
    }

    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, customTms, null);

    HttpStack httpStack;
    // From Gingerbread on, the HttpURLConnection stack uses this context's socket factory; older
    // versions use Apache HttpClient wired to the same context.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      httpStack = new HurlStack(sslContext.getSocketFactory());
    } else {
      HttpClient client = PinningUtil.createSSLHttpClient(sslContext, null);
      httpStack = new HttpClientStack(client);
    }
    NetworkHandler handler = new NetworkHandler(new Network(httpStack));
    return handler;
  }

  static boolean isCustomUpdateTimeout(TrustConfiguration trustConfiguration) {
    // Any value other than the one-day default of 86400000 ms counts as custom, so explicitly
    // setting exactly one day reads as not custom.
    return TrustConfiguration.SCHEDULE_TIME_OUT_MILLIS != trustConfiguration.getRefreshPinsTimeoutMillis();
  }

  static boolean isCustomUpdateUrl(TrustConfiguration trustConfiguration) {
    // This literal must stay identical to TrustConfiguration's default update URL; a null URL
    // counts as custom.
    return !"https://pins.example/api/v1/pins".equals(trustConfiguration.getUpdatePinsUrl());
  }

  @SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
  private static List<X509Certificate> getWhiteListCertificates(Class clazz) {
    List<X509Certificate> extraCertificates = new ArrayList<>();
    String subDirName = "/certs/update/";
    // Colon-separated list of resource names, each read from /certs/update/ on the class path; a
    // failed read surfaces as a RuntimeException from PinningUtil.readCertificate.
    String[] contributedCertgroups = "YandexInternalRootCA.cer".split(":");
    for (String certgroup : contributedCertgroups) {
      String path = subDirName + certgroup;
      X509Certificate certificate = PinningUtil.readCertificate(clazz.getResourceAsStream(path));
      extraCertificates.add(certificate);
    }
    return extraCertificates;

  }

}
