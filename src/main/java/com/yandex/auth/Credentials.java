/*
 * Collects sign-in input step by step. The constructor fixes the login, while the password and the
 * captcha parts start null and can be replaced any number of times. For example, new
 * Credentials(login).withPassword(p) is enough to pass the validity check.
 */
package com.yandex.auth;

import android.text.TextUtils;

/**
 * A login with its password and, when the server asked for one, the captcha key and answer. The
 * with* methods set their part and return these credentials.
 */
public class Credentials {

    /**
     * Final, so the same object can never be reused for a different login.
     */
    private final String login;
    private String password;
    private String captchaKey;
    private String captchaAnswer;

    public Credentials(String login) {
        this.login = login;
    }

    public Credentials withPassword(String password) {
        this.password = password;
        return this;
    }

    public Credentials withCaptchaKey(String captchaKey) {
        this.captchaKey = captchaKey;
        return this;
    }

    public Credentials withCaptchaAnswer(String captchaAnswer) {
        this.captchaAnswer = captchaAnswer;
        return this;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getCaptchaKey() {
        return captchaKey;
    }

    public String getCaptchaAnswer() {
        return captchaAnswer;
    }

    /**
     * @return whether the login and password are filled in
     */
    public boolean isValidUserInput() {
        // The captcha fields are not checked. TextUtils.isEmpty treats null and zero length alike,
        // so credentials built with only a login fail until a non-empty password is set.
        return !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
    }
}
