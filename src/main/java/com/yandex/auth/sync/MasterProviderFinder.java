/*
 * Chooses a "master" among the account providers AccountProviderLookup returns for this app's
 * package. The highest library version wins, and a tie goes to the APK whose file was modified
 * earliest. The version comes from package metadata and falls back to a value read through
 * ProviderDatabase when the metadata value is below 1. findPackageName, getMasterUri and
 * getMasterExcludingSelfUri all run this same selection; the excluding form skips providers from
 * this app's own package.
 */
package com.yandex.auth.sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.yandex.auth.sync.database.ProviderDatabase;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.EmptyHolder;
import com.yandex.auth.util.UriUtils;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class MasterProviderFinder extends ProviderLocator {

    private static final String TAG = AuthUtils.getClassName(MasterProviderFinder.class);

    public MasterProviderFinder(Context context) {
        super(context);
    }

    /**
     * Returns Long.MIN_VALUE when the recorded APK file is missing, so that package wins every
     * timestamp tie. Returns 0 when the package is not installed.
     */
    private static long getApkLastModified(PackageManager pm, String otherPackage) {
        long lastModified = 0;
        try {
            ApplicationInfo otherInfo = pm.getApplicationInfo(otherPackage, 0);
            File apk = new File(otherInfo.sourceDir);

            lastModified = apk.exists()
                    ? apk.lastModified()
                    : Long.MIN_VALUE;

        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        return lastModified;
    }

    /**
     * The search starts with the version at Integer.MIN_VALUE as a float and the timestamp at
     * Long.MAX_VALUE, so the first eligible provider with a real version replaces them.
     */
    private ProviderInfo findBestProvider(boolean excludeCurrentPackage) {
        final float minVersion = (float) Integer.MIN_VALUE;
        final long minInstallTime = Long.MAX_VALUE;

        float bestLibraryVersion = minVersion;
        long bestInstallTimestamp = minInstallTime;
        ProviderInfo bestProvider = null;

        final ProviderDatabase db = new ProviderDatabase(context.getContentResolver());
        final Collection<ProviderInfo> providers = AccountProviderLookup.getProvidersForPackages(packageManager, packageName);
        new EmptyHolder();
        final Iterator<ProviderInfo> iter = providers.iterator();

        while (iter.hasNext()) {
            ProviderInfo provider = iter.next();

            float libraryVersion = AccountProviderLookup.getLibraryVersion(packageManager, provider.packageName);
            // A metadata version below 1 is taken as absent, and the version stored in the
            // provider's database is read instead.
            if (libraryVersion < 1) {
                libraryVersion = AccountProviderLookup.readLibVersion(db, provider);
            }

            long installTimestamp = getApkLastModified(packageManager, provider.packageName);

            // With exclusion on, providers from this app's own package are skipped; with it off,
            // every provider is a candidate.
            boolean selectMe = !provider.packageName.equals(packageName) || !excludeCurrentPackage;
            if (selectMe) {
                // Example: providers at 2.0 with APK times 1000 and 500 give the 500 one, and a
                // provider at 2.1 beats both whatever its time. Comparisons are strict, so among
                // exact equals the first one seen stays.
                if (libraryVersion > bestLibraryVersion
                        || (libraryVersion == bestLibraryVersion && installTimestamp < bestInstallTimestamp)) {
                    bestProvider = provider;
                    bestLibraryVersion = libraryVersion;
                    bestInstallTimestamp = installTimestamp;
                }
            }
        }

        return bestProvider;
    }

    @Override
    public final String findPackageName() {
        ProviderInfo bestProvider = findBestProvider(false);
        String lookupresult = bestProvider != null ? bestProvider.packageName : null;

        return lookupresult;
    }

    /**
     * Null when no provider is chosen or the chosen one has no authority.
     */
    private Uri getProviderUri(boolean excludeCurrentApp, @NonNull String what) {
        ProviderInfo provider = findBestProvider(excludeCurrentApp);

        Uri uri = null;
        if (provider != null && provider.authority != null) {
            uri = UriUtils.buildContentUri(provider.authority, what);
        }

        return uri;
    }

    public final Uri getMasterUri(@NonNull String what) {
        return getProviderUri(false, what);
    }

    public final Uri getMasterExcludingSelfUri(@NonNull String what) {
        Uri uri = getProviderUri(true, what);
        new StringBuilder("Finish getMasterExcludingSelfProviderUri(). return: ").append(uri);
        return uri;
    }

}
