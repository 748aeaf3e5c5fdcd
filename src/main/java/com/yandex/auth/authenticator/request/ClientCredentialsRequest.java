/*
 * Base for token requests that authenticate the app with a client id and secret and name a grant
 * type. Subclasses supply the grant type and add their own form fields on top of the map built
 * here.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.yandex.auth.authenticator.ClientCredentials;
import com.yandex.auth.base.request.ParsedRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class ClientCredentialsRequest<T extends CookieResponse> extends ParsedRequest<T> {

    private ClientCredentials clientCredentials;

    public ClientCredentialsRequest(ClientCredentials clientCredentials,
                                    Response.Listener<T> listener,
                                    Response.ErrorListener errorListener) {
        super(clientCredentials.url, listener, errorListener);
        this.clientCredentials = clientCredentials;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A fresh mutable map is built on each call, so subclass overrides can call super and put
        // extra fields into it.
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientCredentials.clientId);
        params.put("client_secret", clientCredentials.clientSecret);
        params.put("grant_type", getGrantType());
        return params;
    }

    protected abstract String getGrantType();
}
