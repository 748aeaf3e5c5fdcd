/*
 * Carries the AmConfig that SubscriptionFetcher uses for token lookup and URL building.
 */
package com.yandex.auth.authenticator.subscription;

import com.yandex.auth.AmConfig;

public final class SubscriptionParams {
    final AmConfig config;

    public SubscriptionParams(final AmConfig config) {
        this.config = config;
    }
}
