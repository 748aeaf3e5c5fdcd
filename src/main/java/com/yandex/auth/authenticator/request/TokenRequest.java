/*
 * Requests a token for a session cookie with grant type sessionid. It adds sessionid and host to
 * the client credential fields and parses the reply with the base CookieResponse error table.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.yandex.auth.authenticator.ClientCredentials;
import com.yandex.auth.base.request.AuthResult;

import java.util.Map;

public final class TokenRequest extends ClientCredentialsRequest<CookieResponse> {
    private final String sessionId;
    private final String host;

    /**
     * Takes host before sessionId, unlike the field order. Swapping them sends each value under
     * the other's name.
     */
    public TokenRequest(
            ClientCredentials clientCredentials,
            String host,
            String sessionId,
            Response.Listener<CookieResponse> listener,
            Response.ErrorListener errorListener) {
        super(clientCredentials, listener, errorListener);
        this.host = host;
        this.sessionId = sessionId;
    }

    @Override
    protected String getGrantType() {
        return "sessionid";
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        final Map<String, String> superParams = super.getParams();
        superParams.put("sessionid", sessionId);
        superParams.put("host", host);
        return superParams;
    }

    @Override
    public CookieResponse createResult() {
        return new CookieResponse();
    }
}
