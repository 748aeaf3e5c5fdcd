/*
 * Reads the external auth response into PasswordAuthResponse fields. On success it stores the
 * token and uid and sets the status to "ok". On failure the status becomes the server phrase, with
 * "+reason" appended when the trace names one of the listed reasons. getErrorMessageIds maps those
 * exact status strings to string resources. For example, the phrase "rpop login-pass check fail"
 * with the trace reason "connect error" gives "rpop login-pass check fail+connect error", which
 * maps to am_error_service_unavailable.
 */
package com.yandex.auth.external.requests;

import com.yandex.auth.R;
import com.yandex.auth.authenticator.request.PasswordAuthResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalAuthResult extends PasswordAuthResponse {

    /**
     * Error reasons that are appended to the status phrase
     */
    private static Set<String> errorCodes = new HashSet<String>();

    static {
        // Only these trace reasons are appended to the status, which forms keys such as "...+rate
        // control error" in getErrorMessageIds.
        errorCodes.add("rate control error");
        errorCodes.add("connect error");
    }

    @Override
    public final void parseJson(final JSONObject json) throws JSONException {
        final JSONObject status = json.getJSONObject("status");
        final int code = status.getInt("status");
        // Status 1 means success. Any other code keeps the server phrase as the status, to be
        // looked up in getErrorMessageIds.
        if (code == 1) {
            accessToken = json.getString("xtoken");
            // The uid must be numeric, because it is read as a long and then turned into text.
            uid = String.valueOf(json.getLong("uid"));
            this.status = "ok";
        } else {
            this.status = String.valueOf(status.getString("phrase"));

            // optString returns an empty string when "trace" is absent, so the length check skips
            // trace parsing.
            final String sTrace = status.optString("trace");

            if (sTrace != null && sTrace.length() > 0) {
                // The trace is itself JSON text that is parsed a second time; malformed text
                // throws JSONException out of parseJson.
                final JSONObject trace = new JSONObject(sTrace);
                final String reason = trace.optString("reason");

                if (reason != null && errorCodes.contains(reason)) {
                    this.status += ("+" + reason);
                }
            }
        }
    }



    @Override
    public final void parseError(final int httpStatus,
                                 final String data) throws JSONException {
            // A status already parsed from the body is kept; "network" is set only when no status
            // exists yet.
            if (!hasStatus()) {
                status = "network";
            }
    }

    /**
     * A new map is built on each call. A status with no matching key, such as "ok" or "network",
     * gets null from a lookup.
     */
    public final static Map<String, Integer> getErrorMessageIds() {
        final Map<String, Integer> errorMessages = new HashMap<String, Integer>();

        errorMessages.put("rpop login-pass check fail", R.string.login_incorrect_password);
        errorMessages.put("rpop login-pass check fail+rate control error",
                R.string.am_error_service_unavailable);
        errorMessages.put("rpop login-pass check fail+connect error",
                R.string.am_error_service_unavailable);

        errorMessages.put("passport user get or create fail", R.string.am_error_try_again);
        errorMessages.put("meta init mailbox fail", R.string.am_error_try_again);
        errorMessages.put("blackbox get mdb/suid/login fail", R.string.am_error_try_again);
        errorMessages.put("rpop create fail", R.string.am_error_try_again);
        errorMessages.put("rpop list fail", R.string.am_error_try_again);
        errorMessages.put("rpop find existing item fail", R.string.am_error_try_again);
        errorMessages.put("rpop edit fail", R.string.am_error_try_again);

        return errorMessages;
    }
}
