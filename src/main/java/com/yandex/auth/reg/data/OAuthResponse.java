/*
 * Builds an AuthToken from the nested "oauth" object of an "ok" reply.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.yandex.auth.login.AuthToken;

public class OAuthResponse extends ApiResponse {

    public AuthToken credentials;

    @Override
    protected final void parseBody() throws JSONException {
        String accessToken = null;
        String tokenType = null;
        String uid = null;

        // The oauth object is required and its absence ends in PARSE_ERROR. Its three keys are
        // optional and stay null when missing.
        final JSONObject oauth = json.getJSONObject("oauth");

        if (oauth.has("access_token")) {
            accessToken = oauth.getString("access_token");
        }

        if (oauth.has("token_type")) {
            tokenType = oauth.getString("token_type");
        }

        if (oauth.has("uid")) {
            uid = oauth.getString("uid");
        }

        // credentials is created even when every value is null.
        credentials = new AuthToken(accessToken, 0L, tokenType, uid);
    }

}
