/*
 * Reads the captcha image URL and key from an "ok" reply; the image bitmap is not set here.
 */
package com.yandex.auth.reg.data;

import android.graphics.Bitmap;

import org.json.JSONException;

public class CaptchaResponse extends ApiResponse {

    public Bitmap image;
    public String imageUrl;
    public String key;

    @Override
    protected final void reset() {
    }

    @Override
    protected final void parseBody() throws JSONException {
        // Both keys are required; a missing one ends the parse in PARSE_ERROR.
        imageUrl = json.getString("image_url");
        key = json.getString("key");
    }

}
