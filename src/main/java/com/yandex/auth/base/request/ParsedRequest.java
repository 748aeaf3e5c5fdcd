/*
 * POST request that parses a JSON body into a new result from createResult. It passes a null cache
 * entry, so Volley does not cache responses.
 */
package com.yandex.auth.base.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.yandex.auth.core.AuthJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParsedRequest<T extends AuthResult> extends AuthJsonRequest<T> {
    public ParsedRequest(final String url, final Response.Listener<T> listener,
            final Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
    }

    @Override
    public final Response<T> parseJson(final JSONObject json) throws JSONException {
        T result = createResult();
        result.parseJson(json);

        return Response.success(result, null);
    }

    public abstract T createResult();

}
