/*
 * Volley request base that decodes a response body as a JSON object, hands it to the subclass's
 * parseJson and delivers the typed result to the success listener. Charset and JSON failures
 * become ParseError responses, which Volley routes to the error listener. The request body type is
 * fixed as form-encoded UTF-8.
 */
package com.yandex.auth.core;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthJsonRequest<T> extends BaseRequest<T> {

    private final Response.Listener<T> listener;

    private static final String BODY_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");

    public AuthJsonRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // -1 is Volley's deprecated get-or-post method value, so the HTTP verb depends on whether
        // a post body is supplied.
        this(-1, url, listener, errorListener);
    }

    public AuthJsonRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * Overrides the older Volley hook as well, so both body paths report the same content type.
     */
    @Override
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public String getBodyContentType() {
        return BODY_CONTENT_TYPE;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            // The charset comes from the response Content-Type header; null is passed as the
            // default so that a missing charset can be detected below.
            String charset = HttpHeaderParser.parseCharset(response.headers, null);
            if(charset == null) {
                // UTF-8 is used when the content type names no charset.
                charset = "utf-8";
            }

            String json = new String(response.data, charset);
            // parseJson may throw JSONException, which is caught below the same way as a malformed
            // body.
            result = this.parseJson(new JSONObject(json));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException e) {
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    public abstract Response<T> parseJson(JSONObject json) throws JSONException;
}
