/*
 * Sets status to "ok" for any successful JSON body, whatever it contains. Errors are ignored, so
 * status stays "unknown".
 */
package com.yandex.auth.base.request;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleResult extends AuthResult {

    @Override
    public final void parseJson(final JSONObject json) throws JSONException {
        status = "ok";
    }

    @Override
    public final void parseError(final int statusCode, final String message) throws JSONException {
        // no-op
    }

}
