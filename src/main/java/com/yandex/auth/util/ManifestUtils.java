/*
 * Tells whether this app declares the library, using the same package metadata lookup as
 * VersionReference; any positive version counts as enabled.
 */
package com.yandex.auth.util;

import android.content.Context;

import com.yandex.auth.sync.AccountProviderLookup;

public final class ManifestUtils {

    private ManifestUtils() {
    }

    /**
     * @return whether the app's manifest declares this library (meta-data com.yandex.auth.VERSION)
     */
    public static boolean isAmEnabled(Context context) {
        return AccountProviderLookup.getLibraryVersion(context.getPackageManager(), context.getPackageName()) > 0;
    }
}
