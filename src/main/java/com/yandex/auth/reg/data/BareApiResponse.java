/*
 * Response for calls whose "ok" reply carries no fields; only the status and top-level errors from
 * ApiResponse are filled.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public final class BareApiResponse extends ApiResponse {

    @Override
    protected final void reset() {
    }

    @Override
    protected final void parseBody() throws JSONException {
    }
}
