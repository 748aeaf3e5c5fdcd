package com.yandex.auth.social;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h2>Social account</h2>
 */
public final class SocialAccount {
    /**
     * Built from server JSON; a missing key throws JSONException.
     */
    public int id;
    public String displayName;
    public Bitmap icon;

    /** Social network code, also used as the cached image file name */
    public String code;

    /** Constructor. Parses the account from given <var>json</var> */
    public SocialAccount(JSONObject json) throws JSONException {
        // "primary" and "enabled" must be present and boolean but are not kept.
        boolean primary = json.getBoolean("primary");
        this.id = json.getInt("id");
        this.displayName = json.getString("display_name");
        boolean enabled = json.getBoolean("enabled");
        this.code = json.getString("code");
    }
}
