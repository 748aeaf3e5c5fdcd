/*
 * Each call reads the host from the config again, so the URL always uses the current registrator
 * host.
 */
package com.yandex.auth.core;

import android.net.Uri;

import com.yandex.auth.config.ClientConfig;

/**
 * URLs of the account API, version 1, on the configured registrator host:
 * {@code https://<host>/1/<segment>/.../}.
 */
public final class AccountUrlBuilder {

    private final ClientConfig config;

    public AccountUrlBuilder(ClientConfig config) {
        this.config = config;
    }

    public String build(String... segments) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(config.getRegistratorHost()).appendPath("1");
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build().toString() + "/";
    }

    public String get(String name) {
        return build(name);
    }
}
