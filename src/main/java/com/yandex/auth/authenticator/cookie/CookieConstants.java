/*
 * Empty final class in the cookie package that declares no members.
 */
package com.yandex.auth.authenticator.cookie;

public final class CookieConstants {
}
