/*
 * Plain holder pairing the AuthToken built from a session reply with the account's display name.
 */
package com.yandex.auth.authenticator.request;

import com.yandex.auth.login.AuthToken;

/**
 * Данные, получаемые по сессионному cookie.
 */
public final class TokenResponse {

    public AuthToken authToken;
    public String name;

    public TokenResponse(AuthToken token, String name) {
        this.authToken = token;
        this.name = name;
    }
}
