/*
 * Sends an optional JSONObject as its string form and parses each response body into a JSONObject.
 * It decodes the bytes with the charset chosen by Network.parseCharset from the response headers,
 * passing utf-8 as the default.
 */
package com.yandex.sslpinning.core.tinynet;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends JsonRequest<JSONObject> {
    public JsonObjectRequest(int method, String url, JSONObject jsonRequest) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString());
    }

    @Override
    protected JSONObject parseNetworkResponse(NetworkResponse response) throws NetworkError {
        // An unknown charset and malformed JSON both become a PARSE NetworkError, so callers get
        // one failure type for an unreadable body.
        try {
            String jsonString = new String(response.data,
                    Network.parseCharset(response.headers, "utf-8"));
            return new JSONObject(jsonString);
        } catch (UnsupportedEncodingException e) {
            throw new NetworkError(NetworkError.Type.PARSE, e);
        } catch (JSONException je) {
            throw new NetworkError(NetworkError.Type.PARSE, je);
        }
    }
}
