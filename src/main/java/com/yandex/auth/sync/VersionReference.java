/*
 * Reads the library version from this app's own package metadata and returns it as text.
 */
package com.yandex.auth.sync;

import android.content.Context;

/**
 * The version of this library that the app declares in its manifest.
 */
public class VersionReference {

    private final Context context;

    public VersionReference(Context context) {
        this.context = context;
    }

    /**
     * @return the version, or null when the app declares none
     */
    public String getCurrentVersion() {
        float version = AccountProviderLookup.getLibraryVersion(context.getPackageManager(), context.getPackageName());
        // Zero or a negative value means the version is not declared, and a float such as 5.1f
        // prints as "5.1".
        return version > 0 ? String.valueOf(version) : null;
    }
}
