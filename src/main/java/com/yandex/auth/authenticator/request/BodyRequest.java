/*
 * A POST request with caching turned off that hands the raw network response, unparsed, to a
 * listener set after construction.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.yandex.auth.core.BaseRequest;

public final class BodyRequest extends BaseRequest {

    /**
     * Must be assigned before the request is delivered, because deliverResponse calls it directly.
     */
    public Response.Listener<NetworkResponse> responseListener;

    public BodyRequest(String url, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        setShouldCache(false);
    }

    @Override
    protected final Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, null);
    }

    @Override
    protected final void deliverResponse(Object res) {
        NetworkResponse response = (NetworkResponse) res;
        responseListener.onResponse(response);
    }
}
