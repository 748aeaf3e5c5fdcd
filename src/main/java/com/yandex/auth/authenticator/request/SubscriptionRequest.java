/*
 * API request that carries an OAuth value in the Ya-oauth-header header and parses the reply into
 * a SubscriptionResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.yandex.auth.base.request.AuthResult;
import com.yandex.auth.reg.requests.ApiRequest;

import java.util.HashMap;
import java.util.Map;

public final class SubscriptionRequest extends ApiRequest {

    private String oauthHeader;

    public SubscriptionRequest(String url,
                               String xYaOAuthHeader,
                               Response.Listener<SubscriptionResponse> listener,
                               Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.oauthHeader = xYaOAuthHeader;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Starts from an empty map rather than super.getHeaders(), so this header is the only one
        // the method returns.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Ya-oauth-header", oauthHeader);
        return headers;
    }

    @Override
    public AuthResult createResult() {
        return new SubscriptionResponse();
    }
}
