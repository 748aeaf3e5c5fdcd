/*
 * Asks the provider of the package that holds the system authenticator for its library version,
 * and returns it as text or null.
 */
package com.yandex.auth.sync;

import android.content.Context;
import android.net.Uri;

import com.yandex.auth.sync.database.ProviderDatabase;

/**
 * The library version that the app owning the system authenticator reports from its provider.
 */
public class VersionStore {

    private final Context context;

    public VersionStore(Context context) {
        this.context = context;
    }

    /**
     * @return the version, or null when no app owns the authenticator or its provider can't tell
     */
    public String getStoredVersion() {
        // Without a provider URI there is nothing to query.
        Uri uri = new AuthenticatorPackageFinder(context).getProviderUri("lib");
        if (uri == null) {
            return null;
        }
        float version = new ProviderDatabase(context.getContentResolver()).getVersion(uri).version;
        // The same rule as for the app's own version applies here: a value that isn't positive
        // counts as unknown and is reported as null.
        return version > 0 ? String.valueOf(version) : null;
    }
}
