/*
 * Builds a check-in request whose form parameters are the app statistics plus the access token.
 * The JSON reply is not inspected when parsed.
 */
package com.yandex.auth.checkin.request;

import com.android.volley.Response;
import com.yandex.auth.analytics.StatisticsCollector;
import com.yandex.auth.core.AuthJsonRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessTokenRequest extends AuthJsonRequest<CheckinResult> {
	private String accessToken;
	
	public AccessTokenRequest(String url, String accessToken, Response.Listener<CheckinResult> successListener, Response.ErrorListener errorListener) {
		super(url, successListener, errorListener);
		this.accessToken = accessToken;
	}

	@Override
	public final Response<CheckinResult> parseJson(JSONObject response) throws JSONException {
		// The response body is ignored, so every response this method parses becomes a result with
		// status OK.
		return Response.success(new CheckinResult(CheckinResult.CheckinStatus.OK), null);
	}

	@Override
	protected final Map<String, String> getParams() {
		// The map returned by StatisticsCollector is extended in place with access_token, so the
		// token travels with the statistics fields.
		Map<String, String> params = StatisticsCollector.getAppStatistics();
		params.put("access_token", accessToken);

		return params;
	}
}
