/*
 * Immutable holder: the constructor sets the three public final fields once and does no null
 * check.
 */
package com.yandex.auth.authenticator;

/**
 * The token endpoint and the OAuth client that a token request is made with.
 */
public final class ClientCredentials {

    public final String url;
    public final String clientId;
    public final String clientSecret;

    public ClientCredentials(String url, String clientId, String clientSecret) {
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
