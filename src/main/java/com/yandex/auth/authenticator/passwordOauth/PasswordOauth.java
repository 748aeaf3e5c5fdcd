/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.yandex.auth.authenticator.passwordOauth;

public final class PasswordOauth {
}
