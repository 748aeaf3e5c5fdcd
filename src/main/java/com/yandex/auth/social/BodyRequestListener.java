/*
 * When the bind_by_token request succeeds, it ignores the response body and reopens the same
 * request's url and body in a confirm-login screen through openConfirmLogin.
 */
package com.yandex.auth.social;

import com.android.volley.Response;
import com.yandex.auth.authenticator.request.BodyRequest;

final class BodyRequestListener implements Response.Listener {

    private SocialAuthFlow owner;
    private BodyRequest request;

    BodyRequestListener(SocialAuthFlow owner, BodyRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onResponse(final Object response) {
        this.owner.openConfirmLogin(this.request);
    }
}
