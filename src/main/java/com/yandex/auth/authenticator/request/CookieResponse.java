/*
 * Parses a token endpoint reply. A success body fills the token fields and sets status to ok. An
 * error body is matched against a table of known error keys to pick a readable status. Subclasses
 * extend the table by overriding getErrorMessages and adding entries to the super result. The
 * table is built once, in the field initializer, so the override runs during construction.
 */
package com.yandex.auth.authenticator.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.yandex.auth.base.request.AuthResult;
import com.yandex.auth.login.AuthToken;

public class CookieResponse extends AuthResult {

    public String accessToken;
    public String uid;

    private long expiresIn;
    private String tokenType;
    /**
     * Runs the overridable builder while CookieResponse is still being constructed, so subclass
     * overrides must not rely on their own instance fields.
     */
    private Map<ErrorKey, String> errorMessages = getErrorMessages();

    protected Map<ErrorKey, String> getErrorMessages() {
        Map<ErrorKey, String> errorMessages = new HashMap<ErrorKey, String>();
        errorMessages.put(new ErrorKey(400, "invalid_request", null),
                "invalid request");
        errorMessages.put(new ErrorKey(400, "unsupported_grant_type", null),
                "unsupported grant type");
        errorMessages.put(
                new ErrorKey(400, "invalid_client", "Client not found"),
                "client not found");
        errorMessages.put(
                new ErrorKey(400, "invalid_client", "Wrong client secret"),
                "wrong client secret");
        errorMessages.put(
                new ErrorKey(400, "invalid_client", "Client blocked"),
                "blocked client");
        errorMessages.put(new ErrorKey(400, "unauthorized_client", null),
                "unauthorized client");
        errorMessages.put(new ErrorKey(400, "invalid_scope", null),
                "invalid scope");
        return errorMessages;
    }

    public final AuthToken toAuthToken() {
        return new AuthToken(accessToken, expiresIn, tokenType, uid);
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        tokenType = jsonObject.getString("token_type");
        accessToken = jsonObject.getString("access_token");
        // expires_in is optional, and without it expiresIn stays 0. token_type, access_token and
        // uid throw JSONException when absent.
        if (jsonObject.has("expires_in")) {
            expiresIn = jsonObject.getLong("expires_in");
        }
        uid = jsonObject.getString("uid");
        status = "ok";
    }

    @Override
    public void parseError(int statusCode, String json) throws JSONException {
        // A status that is already set is kept. For example, 400 with invalid_request and
        // description "Missing client" matches the key with a null description and gives invalid
        // request. An unlisted pair leaves status unchanged.
        if (!hasStatus()) {
            JSONObject jsonObject = new JSONObject(json);
            String error = jsonObject.getString("error");
            String errorDescription = jsonObject.getString("error_description");

            ErrorKey key = new ErrorKey(statusCode, error, errorDescription);
            if (errorMessages.containsKey(key)) {
                status = errorMessages.get(key);
            }
        }
    }
}
