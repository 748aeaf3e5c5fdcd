/*
 * Reads the required boolean "result" from an "ok" reply; a missing or non-boolean value ends the
 * parse in PARSE_ERROR.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public class ResultResponse extends ApiResponse {

    public boolean result;

    @Override
    protected final void reset() {
    }

    @Override
    protected final void parseBody() throws JSONException {
        result = json.getBoolean("result");
    }
}
