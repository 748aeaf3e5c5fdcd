/*
 * Requests a token with grant type password. It sends the login and password with the client
 * credentials, plus the captcha key and answer when a captcha key is present. Replies are parsed
 * by PasswordAuthResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.ClientCredentials;
import com.yandex.auth.base.request.AuthResult;

import java.util.Map;

public final class PasswordAuthRequest extends ClientCredentialsRequest<PasswordAuthResponse> {

    private Credentials credentials;

    public PasswordAuthRequest(ClientCredentials clientCredentials,
                               Credentials credentials,
                               Response.Listener<PasswordAuthResponse> listener,
                               Response.ErrorListener errorListener) {
        super(clientCredentials, listener, errorListener);
        this.credentials = credentials;
    }

    @Override
    protected String getGrantType() {
        return "password";
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = super.getParams();
        params.put("username", credentials.getLogin());
        params.put("password", credentials.getPassword());
        // Captcha fields are sent only as a pair and only when a key is set. The answer is added
        // whenever the key is non-null, whatever the answer's own value.
        if (credentials.getCaptchaKey() != null) {
            params.put("x_captcha_key", credentials.getCaptchaKey());
            params.put("x_captcha_answer", credentials.getCaptchaAnswer());
        }
        return params;
    }

    @Override
    public PasswordAuthResponse createResult() {
        return new PasswordAuthResponse();
    }
}
