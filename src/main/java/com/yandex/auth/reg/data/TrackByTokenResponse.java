/*
 * Reads the track id from the OK body, and a missing "track_id" makes getString throw
 * JSONException, so the parse fails.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

/**
 * The track made from a saved token: the OK body's "track_id".
 */
public final class TrackByTokenResponse extends ApiResponse {

    public String trackId;

    @Override
    protected final void parseBody() throws JSONException {
        trackId = json.getString("track_id");
    }
}
