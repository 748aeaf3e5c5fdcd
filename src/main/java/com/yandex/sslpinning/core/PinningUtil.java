package com.yandex.sslpinning.core;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("UnusedDeclaration")
public class PinningUtil {

  private static final String X509 = "X.509";

  private PinningUtil() {
  }

  /**
   * Closes the given stream in every case, so callers must not reuse it; any parse failure is
   * rethrown unchecked.
   */
  public static X509Certificate readCertificate(InputStream in) {
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance(X509);
      BufferedInputStream bis = new BufferedInputStream(in);
      try {
        // Reads only the first certificate in the stream; a PEM or DER file holding a chain yields
        // just its first entry.
        return (X509Certificate) certFactory.generateCertificate(bis);
      } finally {
        bis.close();
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      // The caller's stream is closed here even though the buffered wrapper was already closed, so
      // a stream that fails to close only logs and never masks the result.
      try {
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * A missing file surfaces as a RuntimeException wrapping the FileNotFoundException, not as null.
   */
  public static X509Certificate readCertificate(String pathToFile) {
    try {
      return readCertificate(new FileInputStream(pathToFile));
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }


  /**
   * Returns {@link CertificatePinningException} inside given {@code Throwable}
   * <p/>
   * This method moves through the {@code Throwable} chain and finds {@link CertificatePinningException}
   *
   * @param t Given {@code Throwable} in which we will try to find
   * @return {@link CertificatePinningException} if found, {@code null} otherwise
   */
  public static CertificatePinningException extractPinningException(Throwable t) {
    // Walks getCause() until null, so the nearest pinning exception in the chain wins over any
    // deeper one.
    while (t != null) {
      if (t instanceof CertificatePinningException) {
        return (CertificatePinningException) t;
      }
      t = t.getCause();
    }
    return null;
  }

  /**
   * Indicates detection of SSL pinning error in the given {@link Throwable}
   * <p/>
   * This method moves through the {@code Throwable} chain and finds {@link CertificatePinningException}
   *
   * @param t Given {@code Throwable} in which we will try to find
   * @return {@code true} if given {@code Throwable} contains {@link CertificatePinningException},
   *         {@code false} otherwise
   */
  public static boolean isSslPinningError(Throwable t) {
    return extractPinningException(t) != null;
  }

  /**
   * Extracts chain of {@link X509Certificate} from {@link CertificatePinningException} if given
   * {@link Throwable} contains it, {@code null} otherwise
   *
   * @param t Given {@code Throwable} in which we will try to find
   * @return chain of {@link X509Certificate} contained in the
   *         {@link CertificatePinningException} inside given {@link Throwable}
   *         if found, {@code null} otherwise
   */
  public static X509Certificate[] extractChain(Throwable t) {
    // The chain is searched twice; the result is the same because the walk has no side effects.
    return isSslPinningError(t) ? extractPinningException(t).getCertificateChain() : null;
  }

  /**
   * Extracts {@link com.yandex.sslpinning.core.TrustIssue} from {@link CertificatePinningException}
   * if given {@link Throwable} contains it, {@code null} otherwise
   *
   * @param t Given {@code Throwable} in which we will try to find
   * @return {@link com.yandex.sslpinning.core.TrustIssue}
   *         contained in the {@link CertificatePinningException} inside
   *         given {@link Throwable} if found, {@code null} otherwise
   */
  public static TrustIssue extractIssue(Throwable t) {
    return isSslPinningError(t) ? extractPinningException(t).getTrustIssue() : null;
  }

  /**
   * Returns null both for a non-array input and for an array holding any non-X509 element, never a
   * partial array; an empty array gives an empty result.
   */
  public static X509Certificate[] getCertificatesFromObject(Object certs) {
    if (certs != null && certs instanceof Object[]) {
      Object[] certsObj = (Object[]) certs;
      X509Certificate[] x509certs = new X509Certificate[certsObj.length];
      for (int i = 0; i < certsObj.length; ++i) {
        Object certObj = certsObj[i];
        if (!(certObj instanceof X509Certificate)) {
          return null;
        }
        x509certs[i] = (X509Certificate) certObj;
      }
      return x509certs;
    }
    return null;
  }

  /**
   * This method adds given chain of certificates to the whitelist of given {@link X509PinningTrustManager}
   *
   * @param trustManager {@link X509PinningTrustManager} that must be modified
   * @param untrustedChain chain of {@link X509Certificate} that must be trusted by given
   *        {@link X509PinningTrustManager}
   */
  public static void addChainToWhitelist(X509PinningTrustManager trustManager, X509Certificate[] untrustedChain) {

    // Pins are added one by one, so a failing add leaves the earlier certificates of the chain
    // already whitelisted.
    CertificateContainer whiteClearlyClient = trustManager.getWhiteListContainer();
    for (X509Certificate cert : untrustedChain) {
      whiteClearlyClient.addCertificate(cert);
    }
  }

  /**
   * This method checks fail of current environment
   * <p/>
   * This method imitates last steps of initialization
   * In case of an error does not throw exception but returns it
   * In case of no error this method returns {@code null}
   *
   * @return {@code Exception} thrown during initialization of the environment
   */
  public static Exception checkPinningLibraryExceptions() {
    // Repeats the key store, digest and TLS context setup used at startup so a missing algorithm
    // or provider is reported as a value instead of thrown.
    try {
      String storeType = KeyStore.getDefaultType();
      KeyStore keyStore = KeyStore.getInstance(storeType);
      keyStore.load(null, null);

      SSLContext sslContext = SSLContext.getInstance("TLS");
      // The trust manager accepts everything, but it is only used to prove init succeeds and is
      // discarded with the context.
      sslContext.init(null, new TrustManager[]{new X509TrustManager() {

        // Creating the digest inside the anonymous class makes a missing SHA-256 provider fail
        // during this check.
        MessageDigest dgst = MessageDigest.getInstance("SHA-256");

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }}, null);
    } catch (NoSuchAlgorithmException | KeyStoreException |
        KeyManagementException | CertificateException | IOException e) {
      return e;
    }
    return null;
  }

  /**
   * Wraps an SSLContext so the Apache client uses the pinning trust managers while keeping strict
   * hostname checks.
   */
  private static class XSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext mSslContext;

    @SuppressWarnings("deprecation")
    public XSSLSocketFactory(SSLContext sslContext) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
      // The null key store only satisfies the superclass constructor; sockets actually come from
      // mSslContext.
      super((KeyStore) null);
      mSslContext = sslContext;
      setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      // Layered sockets over an existing connection also go through the pinned context, so proxied
      // HTTPS is pinned too.
      return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
      return mSslContext.getSocketFactory().createSocket();
    }
  }

  public static HttpClient createSSLHttpClient(SSLContext sslContext, HttpParams params)
      throws GeneralSecurityException {

    XSSLSocketFactory sf = new XSSLSocketFactory(sslContext);

    PlainSocketFactory psf = PlainSocketFactory.getSocketFactory();

    // A null params argument is replaced with defaults so the connection manager and client always
    // share one params object.
    if (params == null) {
      params = new BasicHttpParams();
    }

    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", psf, 80));
    registry.register(new Scheme("https", sf, 443));

    // The thread-safe manager lets one client serve several threads at once.
    @SuppressWarnings("deprecation")
    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

    return new DefaultHttpClient(ccm, params);
  }
}
