/*
 * API request that sends one form field, token, taken from the host token given to the
 * constructor, and parses the reply into a SessionResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.yandex.auth.base.request.AuthResult;
import com.yandex.auth.reg.requests.ApiRequest;

import java.util.HashMap;
import java.util.Map;

public final class SessionCookieRequest extends ApiRequest {

    private String token;


    public SessionCookieRequest(String hostToken, String url,
                                Response.Listener<SessionResponse> listener,
                                Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.token = hostToken;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        return params;
    }

    /**
     * Must stay a SessionResponse to match the listener type taken by the constructor.
     */
    @Override
    public AuthResult createResult() {
        return new SessionResponse();
    }
}
