/*
 * Gives the bind_by_token request an error listener whose body is empty, so no callback fires.
 */
package com.yandex.auth.social;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class LogErrorListener implements Response.ErrorListener {

    @Override
    public final void onErrorResponse(final VolleyError error) {
        // Failures of the bind request are not passed on.
    }
}
