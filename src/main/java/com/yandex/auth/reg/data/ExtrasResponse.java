/*
 * Copies every top-level key of an "ok" reply into a Bundle as strings, and also keeps "id" in its
 * own field when present.
 */
package com.yandex.auth.reg.data;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public final class ExtrasResponse extends ApiResponse {

    public String id;
    private Bundle extras;

    @Override
    protected final void reset() {
        // A fresh Bundle is made before each parse so keys from an earlier reply do not remain.
        extras = new Bundle();
    }

    @Override
    protected final void parseBody() throws JSONException {
        if (json.has("id")) {
            id = json.getString("id");
        }

        final JSONArray jsonNames = json.names();
        final int namesLength = jsonNames.length();
        for (int i = 0; i < namesLength; i++) {
            final String fieldName = jsonNames.getString(i);
            // The status key is copied too, so the Bundle also holds "status" mapped to "ok".
            final String fieldValue = json.getString(fieldName);
            extras.putString(fieldName, fieldValue);
        }
    }

}
