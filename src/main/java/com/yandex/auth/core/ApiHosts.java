/*
 * Builds web URLs for the broker and social auth pages. A static factory picks a base URL from
 * string resources by affinity, captures the app package name and a return path, and returns an
 * immutable holder. Callers then call buildUrl, or call defaultParams and then buildUrlWithParams.
 * Either way they get a Uri.Builder with the slug as a path segment and the parameters as the
 * query string.
 */
package com.yandex.auth.core;

import android.content.Context;
import android.net.Uri;

import com.yandex.auth.AmTypes;
import com.yandex.auth.R;
import com.yandex.auth.util.AppContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ApiHosts {
    private final String baseUrl;
    private final String consumer;
    private final String provider;
    private final String retPath;

    private ApiHosts(String baseUrl, String consumer, String provider, String retpath) {
        this.baseUrl = baseUrl;
        this.consumer = consumer;
        this.provider = provider;
        this.retPath = retpath;
    }

    /**
     * Returns a new HashMap on each call, so a caller may add or remove entries before passing it
     * to buildUrlWithParams. HashMap keeps no order, so the order of query parameters in the URL
     * is unspecified.
     */
    public final Map<String, String> defaultParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("consumer", this.consumer);
        params.put("place", "query");
        params.put("provider", this.provider);
        params.put("retpath", this.retPath);
        params.put("display", "touch");
        return params;
    }

    public final Uri.Builder buildUrl(String slug) {
        return buildUrlWithParams(slug, this.defaultParams());
    }

    public final Uri.Builder buildUrlWithParams(String slug, Map<String, String> params) {
        // Parsing the stored base URL anew on each call keeps every returned builder independent.
        // appendPath encodes the slug as a single segment, so a slash inside the slug does not add
        // a path level.
        Uri.Builder builder = Uri.parse(this.baseUrl).buildUpon();
        builder.appendPath(slug);
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder;
    }

    public static ApiHosts forBroker(String provider, AmTypes.Affinity affinity) {
        Context context = AppContext.getInstance();
        // Only TEST selects the test resource; null and any other affinity fall through to the
        // production resource.
        String baseUrl = affinity != null && affinity == AmTypes.Affinity.TEST?context.getString(R.string.broker_url_test):context.getString(R.string.broker_url);
        return create(context, baseUrl, provider);
    }

    public static ApiHosts forSocial(String provider, AmTypes.Affinity affinity) {
        Context context = AppContext.getInstance();
        String baseUrl = affinity != null && affinity == AmTypes.Affinity.TEST?context.getString(R.string.social_base_url_testing):context.getString(R.string.social_base_url);
        // The social host gets a fixed broker2 path segment ahead of any slug, so a slug "start"
        // yields the base URL followed by /broker2/start.
        return create(context, baseUrl + "/broker2", provider);
    }

    private static ApiHosts create(Context context, String baseUrl, String providerName) {
        // The consumer parameter is the calling app's package name, not a configured value.
        String consumer = context.getPackageName();
        String retpath = getDefaultRetPath();
        return new ApiHosts(baseUrl, consumer, providerName, retpath);
    }

    public static String getDefaultRetPath() {
        Context context = AppContext.getInstance();
        return context.getString(R.string.social_retpath);
    }
}
