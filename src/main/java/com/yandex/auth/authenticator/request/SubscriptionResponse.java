/*
 * Parses subscription error bodies. When the body's status is error, each code in the errors array
 * is looked up in a fixed table, and the last recognised one becomes the readable status.
 */
package com.yandex.auth.authenticator.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.yandex.auth.reg.requests.ApiResponse;

public final class SubscriptionResponse extends ApiResponse {

    @Override
    public void parseError(int statusCode, String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // Any other status value leaves status untouched, and a missing status key throws
        // JSONException.
        if (object.getString("status").equals("error")) {
            status = "error";
            parseErrors(object);
        }
    }

    private void parseErrors(JSONObject object) throws JSONException {
        JSONArray errors = object.getJSONArray("errors");
        Map<String, String> errorMessages = new HashMap<String, String>();
        errorMessages.put("subscriptionnotallowed", "subscription not allowed");
        errorMessages.put("requiresaccountwithlogin", "requires account with login");
        errorMessages.put("requiresaccountwithpassword", "requires account with password");
        errorMessages.put("yastaffloginoccupied", "staff login occupied");
        errorMessages.put("yastafflogininvalid", "staff login invalid");
        errorMessages.put("blackboxfailed", "blackbox failed");
        // Later matches overwrite earlier ones, and unknown codes are skipped. For example,
        // ["blackboxfailed", "other"] ends as blackbox failed, while ["other"] stays error.
        for (int i = 0; i < errors.length(); i++) {
            String error = errors.getString(i);
            if (errorMessages.containsKey(error)) {
                status = errorMessages.get(error);
            }
        }
    }
}
