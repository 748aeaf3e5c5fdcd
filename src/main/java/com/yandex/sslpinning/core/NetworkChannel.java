package com.yandex.sslpinning.core;

/**
 * A wrapper class for higher level http client, i.e. volley or apache
 * which doesn't support optional tls pinning mode out of the box.
 * Contains a trust manager with tls pinning feature and a customized
 * http client instance.
 * <p/>
 * Use this within {@link com.yandex.sslpinning.core.NetworkChannelBuilder NetworkChannelBuilder}
 * to check initialization exceptions, get client and connect
 * correspondent customized trust manager to your http client
 *
 * @param <C> A generic type for client, for example
 *            apache http client or volley queue
 */
public class NetworkChannel<C> {

    private C mClient;
    private X509PinningTrustManager mTrustManager;
    private Exception mInitializationException;

    NetworkChannel(C client, X509PinningTrustManager trustManager) {
        this.mClient = client;
        this.mTrustManager = trustManager;
        this.mInitializationException = null;
    }

    NetworkChannel(Exception exception) {
        this.mClient = null;
        this.mTrustManager = null;
        this.mInitializationException = exception;
    }

    /**
     * Return client instance
     *
     * @return current client object
     * @throws ExceptionInInitializerError if client hasn't been initialized
     */
    public C getClient() {
        // A failed channel throws an Error here rather than returning null, so callers should
        // check isInitializedSuccessfully() first.
        if (mClient == null) {
            throw new ExceptionInInitializerError();
        }
        return mClient;
    }

    /**
     * Get trust manager, which already added to your principal client
     *
     * @return X509PinningTrustManager instance, which is using in client
     * @throws ExceptionInInitializerError if channel hasn't been initialized
     */
    public X509PinningTrustManager getTrustManager() {
        if (mTrustManager == null) {
            throw new ExceptionInInitializerError();
        }
        return mTrustManager;
    }

    /**
     * Check initialization exceptions
     *
     * @return exception occurred on initialization, or null if there was none
     */
    public Exception getInitializationException() {
        return mInitializationException;
    }

    /**
     * Check initialization state
     *
     * @return true if client is initialized and ready to use
     */
    public boolean isInitializedSuccessfully() {
        // Initialization is judged by the exception field only, not by whether the client is
        // non-null.
        return mInitializationException == null;
    }
}
