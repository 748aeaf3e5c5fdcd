/*
 * A static lookup that returns null for every code, so callers always take their null branch. The
 * private constructor keeps the class from being instantiated.
 */
package com.yandex.auth;

/**
 * The social networks that this app can log in to in its own process. It carries no social
 * network SDK, so there are none, and every login goes through the web or another app.
 */
public final class SocialAuthenticationBundle {

    private SocialAuthenticationBundle() {
    }

    /**
     * @return the in-process login for the network with this code, or null
     */
    public static SocialAuthentication getSocialAuthentication(String code) {
        return null;
    }
}
