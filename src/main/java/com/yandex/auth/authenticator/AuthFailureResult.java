/*
 * Auth result extended with a free-text description of the failure.
 */
package com.yandex.auth.authenticator;

public class AuthFailureResult extends AuthResult {
    public String description;
}
