/*
 * Exchanges an existing access token for a new one using grant type x-token. The form carries the
 * client id and secret from the base class plus access_token, and replies are parsed by
 * OAuthTokenResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.yandex.auth.authenticator.ClientCredentials;
import com.yandex.auth.base.request.AuthResult;

import java.util.Map;

public final class OAuthTokenRequest extends ClientCredentialsRequest<OAuthTokenResponse> {

    private final String accessToken;

    public OAuthTokenRequest(ClientCredentials clientCredentials,
                             String accessToken,
                             Response.Listener<OAuthTokenResponse> listener,
                             Response.ErrorListener errorListener) {
        super(clientCredentials, listener, errorListener);
        this.accessToken = accessToken;
    }

    @Override
    protected String getGrantType() {
        return "x-token";
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Extends the base form, which already holds client_id, client_secret and grant_type, with
        // access_token.
        Map<String, String> params = super.getParams();
        params.put("access_token", accessToken);
        return params;
    }

    @Override
    public OAuthTokenResponse createResult() {
        return new OAuthTokenResponse();
    }
}
