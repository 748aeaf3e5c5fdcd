/*
 * Extends the failure result with captcha data and the service. PasswordAuthenticator stores the
 * response's captcha key in captchaUrl and the downloaded image in captchaImage.
 */
package com.yandex.auth.authenticator.password;

import android.graphics.Bitmap;

import com.yandex.auth.AmTypes;
import com.yandex.auth.authenticator.AuthFailureResult;

public final class CaptchaAuthResult extends AuthFailureResult {
    public Bitmap captchaImage;
    public String captchaUrl;
    public AmTypes.Service service;
}
