/*
 * Parses only the status and errors; both hooks are empty, so an "ok" reply fills no extra fields.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

/**
 * Stub.
 */
@SuppressWarnings({"NoopMethodInAbstractClass"})
public class StubApiResponse extends ApiResponse {

    @Override
    protected final void reset() {
    }

    @Override
    protected final void parseBody() throws JSONException {
    }
}
