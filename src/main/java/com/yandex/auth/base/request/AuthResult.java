/*
 * Base result for parsed auth requests. It holds a status string that starts as "unknown", plus
 * optional certificates. Subclasses fill it from a JSON body or an error code, and hasStatus turns
 * true once status changes.
 */
package com.yandex.auth.base.request;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthResult {
    public String status = "unknown";
    public X509Certificate[] certificates;

    public abstract void parseJson(final JSONObject json) throws JSONException;

    public final boolean hasStatus() {
        return !status.equals("unknown");
    }

    public abstract void parseError(final int statusCode, final String message) throws JSONException;
}
