/*
 * Passes the session request's token response to SocialAuthFlow.handleTokenResponse, which reports
 * it to the AuthCallback as a successful login.
 */
package com.yandex.auth.social;

import com.android.volley.Response;
import com.yandex.auth.authenticator.request.TokenResponse;

final class LoginResponseListener implements Response.Listener<TokenResponse> {

    private SocialAuthFlow owner;

    LoginResponseListener(SocialAuthFlow owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(TokenResponse response) {
        owner.handleTokenResponse(response);
    }
}
