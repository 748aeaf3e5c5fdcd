package com.yandex.sslpinning.core;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;

/**
 * NetworkVolleyChannelBuilder is a builder class to create
 * volley channel with all necessaries configurations
 *
 */
public class NetworkVolleyChannelBuilder extends NetworkChannelBuilder<RequestQueue, NetworkVolleyChannelBuilder> {

    private Context mContext;
    private HurlStack.UrlRewriter mRewriter;
    /**
     * Starts false, so the Apache stack is used on old API levels unless setApacheClientDisabled()
     * is called.
     */
    private boolean mIsApacheClientDisabled;

    /**
     * Create builder with assigned application context
     *
     * @param context application context
     */
    public NetworkVolleyChannelBuilder(@NonNull Context context) {
        this.mContext = context;
        mIsApacheClientDisabled = false;
    }

    /**
     * Set url rewriter, which will be applied to all requests
     * see {@link com.android.volley.toolbox.HurlStack.UrlRewriter UrlRewriter}
     *
     * @param rewriter url rewriter
     * @return volley builder instance
     */
    public NetworkVolleyChannelBuilder setUrlRewriter(@NonNull HurlStack.UrlRewriter rewriter) {
        this.mRewriter = rewriter;
        return this;
    }

    /**
     * Disable internal apache http client usage
     *
     * @return volley builder instance
     */
    public NetworkVolleyChannelBuilder setApacheClientDisabled() {
        this.mIsApacheClientDisabled = true;
        return this;
    }

    @Override
    protected NetworkVolleyChannelBuilder getThis() {
        return this;
    }

    @Override
    public NetworkChannel<RequestQueue> build() {
        Exception e = PinningUtil.checkPinningLibraryExceptions();
        if (e != null) {
            return new NetworkChannel<RequestQueue>(e);
        }

        try {
            SSLUtil.fillClientParams(mContext, mParams);
            HttpStack stack;

            // the apache client is used only on API levels below 9, unless disabled
            if (Build.VERSION.SDK_INT < 9 && !mIsApacheClientDisabled) {
                // Reuses the already filled context and trust manager, so the Apache client pins
                // against the same manager the channel returns.
                NetworkApacheChannelBuilder apacheBuilder = new NetworkApacheChannelBuilder(mContext)
                        .setSSLContext(mParams.sslContext, mParams.pinningTrustManager);
                // If the nested build failed, getClient() throws ExceptionInInitializerError,
                // which the catch below does not handle.
                HttpClient client = apacheBuilder.build().getClient();
                stack = new HttpClientStack(client);
            } else {
                // mRewriter may still be null when setUrlRewriter was never called.
                stack = new HurlStack(mRewriter, mParams.sslContext.getSocketFactory());
            }
            RequestQueue queue = Volley.newRequestQueue(mContext, stack);
            return new NetworkChannel<>(queue, mParams.pinningTrustManager);
        } catch (GeneralSecurityException e1) {
            return new NetworkChannel<>(e1);
        }
    }

}
