/*
 * Supplies one shared X509TrustManager. Its server check builds the platform's default trust
 * managers on each call and hands the chain to the first X509 manager among them.
 */
package com.yandex.auth.core;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LenientTrustManager implements X509TrustManager {
    private static LenientTrustManager instance;

    /**
     * Created lazily under the class lock, so concurrent first calls receive the same instance.
     */
    public static synchronized LenientTrustManager getInstance() {
        if(instance == null) {
            instance = new LenientTrustManager();
        }

        return instance;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // validate the server chain against the platform's trusted certificates
        TrustManager[] systemManagers;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            systemManagers = factory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            // Setup failures are rethrown as CertificateException, so the handshake fails rather
            // than continuing without a check.
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        for (TrustManager manager : systemManagers) {
            if (manager instanceof X509TrustManager) {
                ((X509TrustManager) manager).checkServerTrusted(certificates, authType);
                return;
            }
        }
        // Reached only when no X509 manager is present, so the chain is rejected.
        throw new CertificateException("No system X509TrustManager available");
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
