/*
 * API reply parser that also captures an optional login. Error bodies are not parsed.
 */
package com.yandex.auth.authenticator.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.yandex.auth.reg.requests.ApiResponse;

public final class SessionResponse extends ApiResponse {

    public String login;

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // login stays null when the key is absent.
        if (jsonObject.has("login")) login = jsonObject.getString("login");
    }

    @Override
    public void parseError(int statusCode, String json) throws JSONException {
        //do nothing
    }
}
