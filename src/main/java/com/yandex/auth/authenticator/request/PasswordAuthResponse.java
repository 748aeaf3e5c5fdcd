/*
 * Token reply parser for password sign-in that maps bad credentials and several 403 cases to
 * statuses. On a captcha status it also pulls the captcha key and captcha URL out of the error
 * body.
 */
package com.yandex.auth.authenticator.request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordAuthResponse extends CookieResponse {

    public String captchaKey;
    public String captchaUrl;


    /**
     * True only for the two statuses set from the 403 CAPTCHA entries below.
     */
    public final boolean isCaptchaRequired() {
        return status.equals("captcha required") || status.equals("wrong captcha");
    }

    @Override
    protected final Map<ErrorKey, String> getErrorMessages() {
        Map<ErrorKey, String> errorMessages = super.getErrorMessages();
        errorMessages.put(new ErrorKey(400, "invalid_grant", "login or password is not valid"),
                "invalid credentials");
        errorMessages.put(new ErrorKey(403, "403", "CAPTCHA required"),
                "captcha required");
        errorMessages.put(new ErrorKey(403, "403", "Wrong CAPTCHA answer"),
                "wrong captcha");
        errorMessages.put(new ErrorKey(403, "403", "Too many login failures"),
                "too many login failures");
        errorMessages.put(new ErrorKey(403, "403", "Expired password"),
                "expired password");
        errorMessages.put(new ErrorKey(403, "403", "Password change required"),
                "password change required");
        return errorMessages;
    }

    @Override
    public void parseError(int statusCode, String json) throws JSONException {
        // The base lookup must run first, because the captcha check reads the status it sets. For
        // example, 403 with error "403" and description "Wrong CAPTCHA answer" gives wrong
        // captcha, so x_captcha_key and x_captcha_url are then read and must be present.
        super.parseError(statusCode, json);
        if (isCaptchaRequired()) {
            JSONObject jsonObject = new JSONObject(json);
            captchaKey = jsonObject.getString("x_captcha_key");
            captchaUrl = jsonObject.getString("x_captcha_url");
        }
    }
}
