/*
 * A POST request, not cached, that sends a provider token with the x-token client id and secret.
 * It hands the raw network response, unparsed, to a listener set after construction.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.core.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public final class StartRequest extends BaseRequest {

    /**
     * Must be assigned before delivery, because deliverResponse calls it directly.
     */
    public Response.Listener<NetworkResponse> responseListener;
    private String providerToken;
    private ClientConfig config;

    public StartRequest(String url,
                        ClientConfig config,
                        String providerToken,
                        Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.config = config;
        this.providerToken = providerToken;
        setShouldCache(false);
    }


    @Override
    protected final Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("provider_token", providerToken);
        params.put("client_id", config.getXtokenClientId());
        params.put("client_secret", config.getXtokenClientSecret());
        return params;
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
