/*
 * Describes a client by a type and an optional host, read from or written to a small JSON object
 * with the keys "type" and "host". A string that is not such JSON is kept whole as the type, with
 * no host. The config constructor takes the client id as the type and the config's OAuth host as
 * the host.
 */
package com.yandex.auth.login;

import com.yandex.auth.AmConfig;
import com.yandex.auth.util.AuthUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientInfo {

    private static final String TAG = AuthUtils.getClassName(AuthToken.class);

    public String host;
    private String type;

    public ClientInfo(final String data) {
        try {
            final JSONObject obj = new JSONObject(data);
            type = obj.getString("type");
            // optString with a null fallback leaves host null when the key is absent.
            host = obj.optString("host", null);
        } catch (JSONException e) {
            //фоллбэк: строка целиком считается типом.
            type = data;
        }
    }

    public ClientInfo(final AmConfig config) {
        type = config.getClientId();
        host = config.configData.mOauthHost;
    }

    @Override
    public final String toString() {
        try {
            final JSONObject obj = new JSONObject();
            obj.put("host", host);
            obj.put("type", type);
            return obj.toString();
        } catch (JSONException e) {
            // If building the JSON fails, the bare type is returned, which matches the
            // constructor's fallback for non-JSON input.
            return type;
        }
    }
}
