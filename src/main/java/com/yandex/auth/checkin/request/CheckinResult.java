/*
 * Holds a check-in status and can derive one from an HTTP status code and response body by looking
 * up the JSON "error" string in a per-status table. The two-argument constructor starts from
 * UNKNOWN and tries the 400 lookup and then the 403 lookup. Each lookup acts only on its own
 * status code, so at most one of them can change the status.
 */
package com.yandex.auth.checkin.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CheckinResult {

	public CheckinStatus status;

	private static Map<String, CheckinStatus> badRequestErrors;
	
	private static Map<String, CheckinStatus> forbiddenErrors;

	static {
		badRequestErrors = new HashMap<String, CheckinStatus>();
		badRequestErrors.put("bad_format", CheckinStatus.BAD_FORMAT);
		
		forbiddenErrors = new HashMap<String, CheckinStatus>();		
		forbiddenErrors.put("expired_token", CheckinStatus.EXPIRED_TOKEN);
		forbiddenErrors.put("client_not_found", CheckinStatus.CLIENT_NOT_FOUND);
		forbiddenErrors.put("blocked_client", CheckinStatus.BLOCKED_CLIENT);
	}

	public CheckinResult(CheckinStatus status) {
		this.status = status;
	}

	public CheckinResult(int statusCode, String data) {
		this.status = CheckinStatus.UNKNOWN;

		parseBadRequestError(statusCode, data);
		parseForbiddenError(statusCode, data);
	}

	/**
	 * Returns true only for status 400 whose body is JSON with an "error" string found in
	 * badRequestErrors. Malformed JSON or an unknown code is swallowed and leaves the status
	 * unchanged. E.g. 400 with {"error":"bad_format"} gives BAD_FORMAT, but 400 with
	 * {"error":"expired_token"} stays UNKNOWN.
	 */
	private boolean parseBadRequestError(int statusCode, String data) {
		if (statusCode == 400) {
			try {
				JSONObject jsonError = new JSONObject(data);

				if (jsonError.has("error")) {
					String error = jsonError.getString("error");
					if (badRequestErrors.containsKey(error)) {
						this.status = badRequestErrors.get(error);
						return true;
					}
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Same lookup for status 403 against forbiddenErrors; e.g. 403 with {"error":"blocked_client"}
	 * gives BLOCKED_CLIENT.
	 */
	private boolean parseForbiddenError(int statusCode, String data) {
		if (statusCode == 403) {
			try {
				JSONObject jsonError = new JSONObject(data);

				if (jsonError.has("error")) {
					String error = jsonError.getString("error");
					if (forbiddenErrors.containsKey(error)) {
						this.status = forbiddenErrors.get(error);
						return true;
					}
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	public enum CheckinStatus {
		OK,
		BAD_FORMAT,
		EXPIRED_TOKEN,
		CLIENT_NOT_FOUND,
		BLOCKED_CLIENT,
		UNKNOWN
	}
}
