package com.yandex.sslpinning.core;

import android.support.annotation.NonNull;

import javax.net.ssl.SSLContext;

/**
 * NetworkChannelBuilder is a base class for all http channels, client-dependent
 * descendant create build() method to provide NetworkChannel object
 *
 * @param <C> a generic type, stands for client, which will be used in channel
 * @param <N> a generic type, necessary for correct instances references
 *            through builder methods
 */
public abstract class NetworkChannelBuilder<C, N extends NetworkChannelBuilder<C, N>> {

    /**
     * Shared between the setters and the subclasses' build(); setPinningTrustManager and
     * setSSLContext exclude each other.
     */
    protected NetworkChannelParams mParams;

    protected NetworkChannelBuilder() {
        mParams = new NetworkChannelParams();
        // A default configuration is always present, so build paths need not handle a null
        // trustConfiguration.
        mParams.trustConfiguration = new TrustConfiguration();
    }

    /**
     * Set trust manager with tls pinning support. Manager must be initialized
     * before setting like:
     * <code>
     * <pre>
     * X509PinningTrustManager tm =X509PinningTrustManager.builder()
     *      .setContext(this)
     *      .build();
     * </pre>
     * </code>
     * If you set trust manager, you shouldn't set SSLContext manually
     * See {@link com.yandex.sslpinning.core.SSLUtil SSLUtil} and concrete client builders
     * for default sockets settings
     *
     * @param pinningTrustManager TrustManager with tls pinning feature, which
     *                            will be connected to client
     * @return builder instance
     * @throws IllegalArgumentException if SSLContext has been set before
     */
    public N setPinningTrustManager(@NonNull X509PinningTrustManager pinningTrustManager) {
        // Throws once a context has been set, so a separate trust manager cannot go stale against
        // the context's own one.
        if (mParams.sslContext != null) {
            throw new IllegalArgumentException(
                    "SSL context has been already set, you can't set trust manager for existing context");
        }
        this.mParams.pinningTrustManager = pinningTrustManager;
        return getThis();
    }

    /**
     * Set existing SSLContext, which will be used implicitly in client
     * You must ensure that provided SSLContext contains target TrustManager
     *
     * @param sslContext           current SSLContext
     * @param pinningTrustManager A trust manager from sslContext
     * @return builder instance
     * @throws IllegalArgumentException if trust manager has been seted before
     */
    public N setSSLContext(@NonNull SSLContext sslContext, @NonNull X509PinningTrustManager pinningTrustManager) {
        // Because this also sets the trust manager, calling it twice throws on the second call.
        if (mParams.pinningTrustManager != null) {
            throw new IllegalArgumentException(
                    "Trust manager has been already set, setting new ssl context will override trust manager");
        }
        this.mParams.sslContext = sslContext;
        this.mParams.pinningTrustManager = pinningTrustManager;
        return getThis();
    }

    /**
     * Set additional params for trust manager configuration
     * See {@link com.yandex.sslpinning.core.TrustConfiguration TrustConfiguration} for details
     *
     * @param configuration A configuration with pinning service endpoint
     * @return builder instance
     * @throws IllegalArgumentException if passed uuid provider is null
     */
    public N setTrustConfiguration(@NonNull TrustConfiguration configuration) {
        // Checks only the UUID provider; other fields of the configuration are accepted as given.
        if (configuration.getUuidProvider() == null) {
            throw new IllegalArgumentException("UUID provider can't be null");
        }
        this.mParams.trustConfiguration = configuration;
        return getThis();
    }

    /**
     * Create NetworkChannel object. Must be implemented for all builder's
     * descendants
     *
     * @return NetworkChannel object with created client and trust manager
     */
    public abstract NetworkChannel<C> build();

    /**
     * Method must return specialized builder instance, so that chained
     * builder methods keep the concrete builder type.
     *
     * @return builder instance
     */
    protected abstract N getThis();

}
