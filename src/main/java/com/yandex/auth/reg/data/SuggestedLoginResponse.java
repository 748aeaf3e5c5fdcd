/*
 * Takes the optional "login" from an "ok" reply; if absent, login keeps its prior value, null on a
 * new instance.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

public final class SuggestedLoginResponse extends ApiResponse {

    public String login;

    @Override
    protected final void parseBody() throws JSONException {
        if (json.has("login")) {
            login = json.getString("login");
        }
    }
}
