/*
 * Auth call outcome: status, token details and certificates; isOk holds only for status "ok" and
 * never throws on null.
 */
package com.yandex.auth.authenticator;

import com.yandex.auth.login.AuthToken;

import java.security.cert.X509Certificate;

public class AuthResult {
    public String status;

    public AuthToken details;

    public final boolean isOk() {
        return "ok".equals(status);
    }

    public X509Certificate[] certificates;
}
