/*
 * Holds the config and service that OAuthAuthenticator reads through package-private fields to
 * pick its credentials and token URL.
 */
package com.yandex.auth.authenticator.oauth;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;

/**
 * Holder of params for OAuth authenticator.
 */
public final class OAuthParams {

    AmConfig config;
    AmTypes.Service service;

    public OAuthParams(final AmConfig config, final AmTypes.Service service) {
        this.config = config;
        this.service = service;
    }
}
