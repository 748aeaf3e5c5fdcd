/*
 * POSTs a session id and host with the x-token client id and secret. It turns the JSON reply into
 * a TokenResponse holding a new AuthToken and the account's display name.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.core.AuthJsonRequest;
import com.yandex.auth.login.AuthToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionRequest extends AuthJsonRequest<TokenResponse> {

    private final ClientConfig clientConfig;
    private final String sessionId;
    private final String host;

    public SessionRequest(String url,
                          ClientConfig clientConfig,
                          String sessionId,
                          String host,
                          Response.Listener listener,
                          Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.clientConfig = clientConfig;
        this.sessionId = sessionId;
        this.host = host;
    }

    @Override
    public Response<TokenResponse> parseJson(JSONObject jsonObject)
            throws JSONException {
        // oauth and display_name.name are required, and a missing one throws JSONException from
        // getJSONObject or getString.
        JSONObject oauth = jsonObject.getJSONObject("oauth");

        final String accessToken = oauth.getString("access_token");
        final String tokenType = oauth.getString("token_type");
        // uid is optional and becomes null when absent.
        final String uid = oauth.has("uid") ? oauth.getString("uid") : null;

        // Expiry is set to 0 because the reply's expires_in is not read here.
        AuthToken token = new AuthToken(accessToken, 0L, tokenType, uid);
        // Tags the token with the regular client id, while the request itself authenticates with
        // the x-token client id and secret.
        token.code = clientConfig.getClientId();

        JSONObject display_name = jsonObject.getJSONObject("display_name");
        String name = display_name.getString("name");
        // display_name.social is optional, and the provider value is not passed on.
        JSONObject socialInfo = display_name.optJSONObject("social");
        String provider = socialInfo != null ? socialInfo.getString("provider") : null;

        // A null cache entry means Volley keeps nothing for this reply.
        return Response.success(new TokenResponse(token, name), null);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionid", sessionId);
        params.put("host", host);
        // These credentials are the x-token pair, not the regular client id used for the token's
        // code.
        params.put("client_id", clientConfig.getXtokenClientId());
        params.put("client_secret", clientConfig.getXtokenClientSecret());
        return params;
    }
}
