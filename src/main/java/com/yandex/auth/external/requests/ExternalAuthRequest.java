/*
 * Builds a request to the account server's "external_auth" endpoint. The request carries the login
 * and password, plus the client id and secret from ClientConfig, and the response is parsed into
 * an ExternalAuthResult. Requests are made through the static create method, because the
 * constructor is private.
 */
package com.yandex.auth.external.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.request.PasswordAuthResponse;
import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.core.AccountUrlBuilder;
import com.yandex.auth.core.AuthJsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalAuthRequest extends AuthJsonRequest<PasswordAuthResponse> {

    // Auth params
    private Map<String, String> params = new HashMap<String, String>();

    private ExternalAuthRequest(String url,
                                Credentials credentials,
                                RequestFuture<PasswordAuthResponse> future) {

        // The same future is passed twice; a Volley RequestFuture implements both the response
        // listener and the error listener.
        super(url, future, future);

        params.put("password", credentials.getPassword());
        params.put("login", credentials.getLogin());

    }

    @Override
    public final String getUrl() {
        // The built url is returned unchanged; the credentials are never added to it and reach the
        // request only through getParams.
        return baseUrl;
    }

    @Override
    protected final Map<String, String> getParams() throws AuthFailureError {
        final Map<String, String> commonParams = getAnalyticsParams();
        // The request's own params are added after the analytics params, so on a key clash the
        // login, password and client values win.
        commonParams.putAll(params);

        return commonParams;
    }

    @Override
    public final Response<PasswordAuthResponse> parseJson(JSONObject response) throws JSONException {
        final PasswordAuthResponse authResponse = new ExternalAuthResult();
        authResponse.parseJson(response);
        // No cache entry is passed, so Volley does not cache this response.
        return Response.success(authResponse, null);
    }

    public final static ExternalAuthRequest create(ClientConfig config,
                                                      Credentials credentials,
                                                      RequestFuture<PasswordAuthResponse> future)
    {
        // The endpoint path, ending in '?', is appended to the base account url.
        final String url = new AccountUrlBuilder(config).build() + "external_auth?";
        final ExternalAuthRequest request = new ExternalAuthRequest(url, credentials, future);

        // Client id and secret are added here rather than in the constructor, because only create
        // has the ClientConfig.
        request.params.put("client_id", config.getXtokenClientId());
        request.params.put("client_secret", config.getXtokenClientSecret());

        return request;

    }
}
