/*
 * Builds an OkHttpClient whose TLS goes through the SSL context in the shared channel params, and
 * wraps it with the pinning trust manager in a NetworkChannel. A failed library check or a
 * GeneralSecurityException is returned as a failed channel instead of being thrown.
 */
package com.yandex.sslpinning.core;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.security.GeneralSecurityException;

public class NetworkOkHttpChannelBuilder extends NetworkChannelBuilder<OkHttpClient, NetworkOkHttpChannelBuilder> {

    private Context mContext;

    /**
     * Create NetworkOkHttpChannelBuilder builder instance with
     * assigned application context
     * @param context Application context object
     */
    public NetworkOkHttpChannelBuilder(Context context) {
        this.mContext = context;
    }

    @Override
    public NetworkChannel<OkHttpClient> build() {
        Exception e = PinningUtil.checkPinningLibraryExceptions();
        if (e != null) {
            return new NetworkChannel<OkHttpClient>(e);
        }

        try {
            OkHttpClient client = new OkHttpClient();
            SSLUtil.fillClientParams(mContext, mParams);
            // The socket factory comes from whatever SSL context mParams holds once
            // fillClientParams has run.
            client.setSslSocketFactory(mParams.sslContext.getSocketFactory());
            return new NetworkChannel<>(client, mParams.pinningTrustManager);
        } catch (GeneralSecurityException e1) {
            return new NetworkChannel<>(e1);
        }
    }

    @Override
    protected NetworkOkHttpChannelBuilder getThis() {
        return this;
    }
}
