/*
 * Reads the default avatar and uid from an "ok" reply; a missing display_name, default_avatar or
 * uid key ends the parse in PARSE_ERROR.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public class AvatarResponse extends ApiResponse {

    public String defaultAvatar;
    public String uid;

    @Override
    protected final void parseBody() throws JSONException {
        final String displayName = json.getString("display_name");

        defaultAvatar = json.getString("default_avatar");
        uid = json.getString("uid");
    }
}
