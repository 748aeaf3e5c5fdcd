/*
 * Reads the required boolean "correct" from an "ok" reply; a missing or non-boolean value ends the
 * parse in PARSE_ERROR.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

public class CorrectResponse extends ApiResponse {

    public boolean correct;

    @Override
    protected final void reset() {
    }

    @Override
    protected final void parseBody() throws JSONException {
        correct = json.getBoolean("correct");
    }

}
