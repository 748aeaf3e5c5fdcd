/*
 * Builds a pinning-update request whose URL is the base URL with every entry of the parameter map
 * added as a query parameter, worked out again on each getUrl call. Its single header is a
 * user-agent naming the library version, device and Android release. The method code passed up is
 * 0 and there is no body. Parsing the reply as JSON is left to the base class.
 */
package com.yandex.sslpinning.core;

import android.net.Uri;
import android.os.Build;

import com.yandex.sslpinning.core.tinynet.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class UpdatePinsRequest extends JsonObjectRequest {
    private Map<String, String> mParams;

    public UpdatePinsRequest(String url, Map<String, String> params) {
        super(0, url, null);
        mParams = params;
    }

    @Override
    public String getUrl() {
        return constructQueryString(super.getUrl(), mParams);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_USER_AGENT, getUserAgent());
        return headers;
    }

    /**
     * Parameters are added in the map's iteration order, and nothing is added when the map is
     * empty.
     */
    private String constructQueryString(String baseUrl, Map<String, String> params) {
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    private String getUserAgent() {
        final String LIB_VERSION = getLibraryVersion();
        final String CURRENT_DEVICE = Build.DEVICE;
        final String RELEASE_VERSION = Build.VERSION.RELEASE;
        // With the version below, the result reads com.yandex.mobile.pinning/2.10.25 followed by
        // the device and release in parentheses.
        return String.format(Locale.US, USER_AGENT_FORMAT, LIB_VERSION, CURRENT_DEVICE, RELEASE_VERSION);
    }

    private String getLibraryVersion() {
        // Packed version: hundreds are the major part, the remainder the minor part
        final int VERSION = 210;
        // For 210, MAJOR is 210 / 100 = 2 and MINOR is 210 % 100 = 10, so the result is 2.10.25.
        final int MAJOR = VERSION / 100;
        final int MINOR = VERSION % 100;
        final int RELEASE = 25;
        return String.format(Locale.US, "%s.%s.%s", MAJOR, MINOR, RELEASE);
    }

    private static final String HEADER_USER_AGENT = "User-agent";
    private static final String USER_AGENT_FORMAT = "com.yandex.mobile.pinning/%s (%s; Android %s)";
}
