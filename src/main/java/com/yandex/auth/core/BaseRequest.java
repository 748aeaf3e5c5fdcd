/*
 * Volley request base that adds a User-Agent header and appends analytics query parameters to the
 * given URL. The final URL is built on the first getUrl call and cached, so later changes to the
 * statistics do not reach a request that already built its URL.
 */
package com.yandex.auth.core;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.yandex.auth.analytics.StatisticsCollector;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> extends Request<T> {
    /**
     * Null until getUrl first runs, then returned unchanged on every later call.
     */
    private String cachedUrl;
    public final String baseUrl;
    private Map<String, String> headers;


    public BaseRequest(int method, String baseUrl, Response.ErrorListener listener) {
        super(method, baseUrl, listener);
        this.headers = new HashMap<String, String>();
        this.baseUrl = baseUrl;
        this.headers.put("User-Agent", RequestQueueHolder.getUserAgent());
    }

    @Override
    public String getUrl() {
        if(this.cachedUrl == null) {
            Uri.Builder builder = Uri.parse(this.baseUrl).buildUpon();
            Map<String, String> params = this.getAnalyticsParams();
            if (params != null) {
                // Each statistics entry becomes a query parameter placed after any parameters
                // baseUrl already carries.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            this.cachedUrl = builder.build().toString();
        }

        return this.cachedUrl;
    }

    /**
     * Subclasses may override this to send other parameters; returning null adds none.
     */
    public Map<String, String> getAnalyticsParams() {
        return StatisticsCollector.getAppStatistics();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the live map, so entries that subclasses put into it are sent as well.
        return this.headers;
    }
}
