package com.yandex.auth.authenticator.cookie;

import com.yandex.auth.AmConfig;

/**
 * Holder of params for cookie authenticator.
 */
public final class CookieParams {

    /**
     * Package-private so the authenticator reads the config directly.
     */
    final AmConfig config;

    public CookieParams(final AmConfig config){
        this.config = config;
    }
}
