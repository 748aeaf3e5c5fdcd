package com.yandex.auth;

import android.text.TextUtils;

/**
 * A login with its password and, when the server asked for one, the captcha key and answer. The
 * with* methods return a changed copy.
 */
public class Credentials {

    private final String login;
    private String password;
    private String captchaKey;
    private String captchaAnswer;

    public Credentials(String login) {
        this.login = login;
    }

    private Credentials copy() {
        Credentials copy = new Credentials(login);
        copy.password = password;
        copy.captchaKey = captchaKey;
        copy.captchaAnswer = captchaAnswer;
        return copy;
    }

    public Credentials withPassword(String password) {
        Credentials copy = copy();
        copy.password = password;
        return copy;
    }

    public Credentials withCaptchaKey(String captchaKey) {
        Credentials copy = copy();
        copy.captchaKey = captchaKey;
        return copy;
    }

    public Credentials withCaptchaAnswer(String captchaAnswer) {
        Credentials copy = copy();
        copy.captchaAnswer = captchaAnswer;
        return copy;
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
        return !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
    }
}
