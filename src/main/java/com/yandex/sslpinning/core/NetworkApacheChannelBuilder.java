package com.yandex.sslpinning.core;

import android.content.Context;

import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpParams;

/**
 * NetworkApacheChannelBuilder is a builder for NetworkChannel, which contains
 * instance of {@link org.apache.http.client.HttpClient HttpClient} and
 * {@link com.yandex.sslpinning.core.X509PinningTrustManager X509PinningTrustManager}
 * You must check for initialization exceptions by calling isInitializedSuccessfully()
 * to verify that NetworkApacheChannel is ready to use.
 * Setting TrustManager allows you to create high level HttpClient wrappers,
 * which uses created HttpClient instance, for example
 * {@link com.android.volley.RequestQueue RequestQueue} or
 * {@link android.os.AsyncTask AsyncTask}
 * You should setup your underlying HttpClient instance by using setHttpParams
 * functions or get raw httpClient and next set it to higher level wrappers
 *
 */
public class NetworkApacheChannelBuilder extends NetworkChannelBuilder<HttpClient, NetworkApacheChannelBuilder>{

    private Context mContext;
    private HttpParams mHttpParams;

    /**
     * Create NetworkApacheChannelBuilder builder instance with
     * assigned application context
     * @param context Application context object
     */
    public NetworkApacheChannelBuilder(Context context){
        this.mContext = context;
    }

    /**
     * Set params, which will be applied to HttpClient instance
     * @param params set of Apache HTTP client params
     * @return NetworkApacheChannelBuilder instance
     */
    public NetworkApacheChannelBuilder setHttpParams(HttpParams params){
        mHttpParams = params;
        return this;
    }

    @Override
    protected NetworkApacheChannelBuilder getThis() {
        return this;
    }

    @Override
    public NetworkChannel<HttpClient> build() {
        // A library problem is returned inside the channel instead of being thrown; callers check
        // isInitializedSuccessfully().
        Exception e = PinningUtil.checkPinningLibraryExceptions();
        if (e != null) {
            return new NetworkChannel<HttpClient>(e);
        }

        try {
            // Fills mParams so that sslContext and pinningTrustManager are set before the client
            // is created.
            SSLUtil.fillClientParams(mContext, mParams);
            HttpClient httpClient = PinningUtil.createSSLHttpClient(mParams.sslContext, mHttpParams);
            return new NetworkChannel<>(httpClient, mParams.pinningTrustManager);
        } catch (GeneralSecurityException e1) {
            return new NetworkChannel<>(e1);
        }
    }
}
