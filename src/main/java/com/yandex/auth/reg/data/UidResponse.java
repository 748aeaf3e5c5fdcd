/*
 * Reads the required "uid" string from an "ok" reply; a missing key ends the parse in PARSE_ERROR.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

public class UidResponse extends ApiResponse {

    public String uid;

    @Override
    protected final void reset() {
    }

    @Override
    protected final void parseBody() throws JSONException {
        uid = json.getString("uid");
    }
}
