/*
 * Reads the required "language" string from an "ok" reply; a missing key ends the parse in
 * PARSE_ERROR.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

public final class LanguageResponse extends ApiResponse {

    public String language;

    @Override
    protected final void reset() {
    }

    @Override
    protected final void parseBody() throws JSONException {
        language = json.getString("language");
    }

}
