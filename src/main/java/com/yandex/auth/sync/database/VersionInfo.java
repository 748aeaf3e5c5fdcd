/*
 * Wraps a provider's version number as a mutable float; ProviderDatabase passes -1 when none could
 * be read.
 */
package com.yandex.auth.sync.database;

public final class VersionInfo {
    public float version;

    public VersionInfo(final float version) {
        super();
        this.version = version;
    }
}
