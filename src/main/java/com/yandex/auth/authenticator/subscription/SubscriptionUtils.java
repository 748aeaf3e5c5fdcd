/*
 * Declares an empty final class with no members or behaviour.
 */
package com.yandex.auth.authenticator.subscription;

public final class SubscriptionUtils {}
