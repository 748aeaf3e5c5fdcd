/*
 * Takes the optional "id" from an "ok" reply; when it is absent, id keeps its previous value, null
 * on a new instance.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public final class IdResponse extends ApiResponse {

    public String id;

    @Override
    protected final void parseBody() throws JSONException {
        if (json.has("id")) {
            id = json.getString("id");
        }
    }

}
