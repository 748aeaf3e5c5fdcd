/*
 * Builds OAuth endpoint URLs for a service from the config. It chooses the scheme, host and path
 * prefix in one of three ways, then appends the slug.
 */
package com.yandex.auth.core;

import android.net.Uri;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes.Affinity;
import com.yandex.auth.AmTypes.Service;

public final class LoginUrlBuilder {
    private AmConfig config;
    private Service service;

    public LoginUrlBuilder(AmConfig config, Service service) {
        this.config = config;
        this.service = service;
    }

    public final String buildUrl(String slug) {
        Uri.Builder builder;
        String ver;
        // The team service uses its configured host over https with no version segment.
        if(this.service == Service.TEAM) {
            builder = (new Uri.Builder()).scheme("https");
            ver = this.config.getOauthHostForService(this.service);
            builder.authority(ver);
        } else if(this.config.debugEnabled) {
            builder = (new Uri.Builder()).scheme("https");
            // In debug mode the host depends only on whether the affinity is TEST, whatever the
            // service.
            ver = this.config.getAffinity() == Affinity.TEST?"oauth-test.heroism.yandex.ru":"oauth.yandex.ru";
            builder.authority(ver);
        } else {
            builder = (new Uri.Builder()).scheme(this.config.isOauthSecureForService(this.service)?"https":"http");
            ver = this.config.getOauthHostForService(this.service);
            // Strips a trailing slash followed by one digit, so a host ending in /2 becomes bare
            // before the fixed "1" segment is added. A two-digit suffix such as /12 does not match
            // and is left in place.
            ver = ver.replaceAll("/\\d$", "");
            builder.authority(ver).appendPath("1");
        }

        // In every branch the slug is appended as one encoded path segment.
        builder.appendPath(slug);
        return builder.build().toString();
    }
}
