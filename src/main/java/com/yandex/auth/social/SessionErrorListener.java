/*
 * Reports any session request error to the flow's callback as a login error that has no error
 * code.
 */
package com.yandex.auth.social;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class SessionErrorListener implements Response.ErrorListener {

    private SocialAuthFlow owner;

    SessionErrorListener(SocialAuthFlow owner) {
        this.owner = owner;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        owner.notifyError(null, error);
    }
}
