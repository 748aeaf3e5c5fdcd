/*
 * Pairs a compiled pattern with the callback to run for a redirect URL; both are fixed at
 * construction.
 */
package com.yandex.auth.util;

import java.util.regex.Pattern;

public final class UrlPattern {

    public interface UrlPatternCallback {
        void onRedirect(final String url);
    }

    public final Pattern pattern;
    public final UrlPatternCallback callback;

    public UrlPattern(final Pattern pattern, final UrlPatternCallback callback) {
        this.pattern = pattern;
        this.callback = callback;
    }

}
