/*
 * Reads the token owner's login from the OK body, and getString throws JSONException when "login"
 * is absent or null.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

/**
 * Who a saved token belongs to: the OK body's "login".
 */
public final class TokenInfoResponse extends ApiResponse {

    public String info;

    @Override
    protected final void parseBody() throws JSONException {
        info = json.getString("login");
    }
}
