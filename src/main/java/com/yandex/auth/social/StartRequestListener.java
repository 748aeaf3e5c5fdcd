/*
 * When the native start request succeeds, it ignores the response and reopens the same request's
 * url and body in a confirm-login screen through openConfirmLoginExceptSocial.
 */
package com.yandex.auth.social;

import com.android.volley.Response;
import com.yandex.auth.authenticator.request.StartRequest;

final class StartRequestListener implements Response.Listener {

    private SocialAuthFlow owner;
    private StartRequest request;

    StartRequestListener(SocialAuthFlow owner, StartRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onResponse(Object response) {
        owner.openConfirmLoginExceptSocial(request);
    }
}
