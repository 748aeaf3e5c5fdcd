/*
 * Hands every Volley error it receives to the owning SocialAuthFlow's handleError, which may still
 * turn a redirect into a login.
 */
package com.yandex.auth.social;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class AuthErrorListener implements Response.ErrorListener {

    private SocialAuthFlow owner;

    AuthErrorListener(SocialAuthFlow owner) {
        this.owner = owner;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        owner.handleError(error);
    }
}
