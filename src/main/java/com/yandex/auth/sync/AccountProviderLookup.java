/*
 * Static helpers that locate the read-credentials content providers of packages. A provider
 * qualifies when its read permission starts with the read-credentials name, and a package's first
 * qualifying provider stands for the whole package. Packages are discovered through services that
 * handle the authenticator action and can be narrowed to those signed like a root package. The
 * resulting providers can then be searched by authority or queried for their library version.
 */
package com.yandex.auth.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.auth.sync.database.ProviderDatabase;
import com.yandex.auth.sync.database.VersionDatabase;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.UriUtils;

import java.util.ArrayList;
import java.util.Collection;

public final class AccountProviderLookup {
    static {
        AuthUtils.getClassName(AccountProviderLookup.class);
    }

    /**
     * Keeps only packages whose signatures match rootPackage's, preserving the input order.
     */
    private static Collection<String> filterBySignatures(PackageManager pm, String rootPackage, Collection<String> packages) {
        Collection<String> result = new ArrayList<String>();
        for (String packageName : packages) {
            if (pm.checkSignatures(rootPackage, packageName) == PackageManager.SIGNATURE_MATCH) {
                result.add(packageName);
            }
        }
        return result;
    }

    @NonNull
    public static Collection<ResolveInfo> queryAuthenticatorServices(PackageManager pm, String rootPackage) {
        Intent intent = new Intent();
        intent.setAction("com.yandex.accounts.AccountAuthenticator");
        intent.setPackage(rootPackage);
        return pm.queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS);
    }

    private static Collection<String> getAuthenticatorPackages(PackageManager pm, String rootPackage) {
        // Always queries every package; rootPackage only drives the signature filter below.
        Collection<ResolveInfo> resolveInfos = queryAuthenticatorServices(pm, null);
        Collection<String> packages = new ArrayList<String>();
        for (ResolveInfo info : resolveInfos) {
            if (info != null && info.serviceInfo != null) {
                packages.add(info.serviceInfo.packageName);
            }
        }
        // With a null root no signature check is made, and every package offering the service is
        // kept.
        if (rootPackage != null) {
            packages = filterBySignatures(pm, rootPackage, packages);
        }
        return packages;
    }

    @Nullable
    public static ProviderInfo getFirstProvider(PackageManager pm, String packageName) {
        Collection<ProviderInfo> providers = getReadCredentialProviders(pm, packageName);
        return providers.isEmpty() ? null : providers.iterator().next();
    }

    @NonNull
    public static Collection<ProviderInfo> getReadCredentialProviders(PackageManager pm, String packageName) {
        Collection<ProviderInfo> validProviders = new ArrayList<ProviderInfo>();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            if (!AuthUtils.isArrayEmpty(packageInfo.providers)) {
                for (ProviderInfo info : packageInfo.providers) {
                    // The prefix test also accepts longer permission names that start with the
                    // read-credentials name.
                    boolean valid = info != null && info.readPermission != null
                            && info.readPermission.startsWith("com.yandex.permission.READ_CREDENTIALS");
                    if (valid) {
                        validProviders.add(info);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // An unknown package yields an empty collection instead of an exception.
        return validProviders;
    }

    @Nullable
    public static ProviderInfo findProvider(Context context) {
        PackageManager pm = context.getPackageManager();
        return getFirstProvider(pm, context.getPackageName());
    }

    @NonNull
    public static Collection<ProviderInfo> getProvidersForPackages(PackageManager pm, String rootPackage) {
        Collection<ProviderInfo> validProviders = new ArrayList<ProviderInfo>();
        for (String packageName : getAuthenticatorPackages(pm, rootPackage)) {
            ProviderInfo info = getFirstProvider(pm, packageName);
            if (info != null) {
                validProviders.add(info);
            }
        }
        return validProviders;
    }

    @Nullable
    public static ProviderInfo findProviderByAuthority(PackageManager pm, String authority) {
        for (ProviderInfo info : getProvidersForPackages(pm, null)) {
            if (info.authority.equals(authority)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Reads com.yandex.auth.VERSION from the package's manifest metadata; returns 0.0 when the key
     * is absent or the package is not found.
     */
    public static float getLibraryVersion(PackageManager pm, String packageName) {
        float version = 0.0f;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null && bundle.containsKey("com.yandex.auth.VERSION")) {
                version = bundle.getFloat("com.yandex.auth.VERSION", version);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Asks the provider's lib path, the same path AccountProvider answers with its version float.
     */
    public static float readLibVersion(VersionDatabase database, ProviderInfo providerInfo) {
        return database.getVersion(UriUtils.buildContentUri(providerInfo.authority, "lib")).version;
    }

    /**
     * Querying the package's provider makes the system bring that package's process up if it is
     * not running; nothing happens when the package has no qualifying provider.
     */
    public static void wakeUp(Context context, String packageName) {
        ProviderDatabase database = new ProviderDatabase(context.getContentResolver());
        PackageManager pm = context.getPackageManager();
        ProviderInfo provider = getFirstProvider(pm, packageName);
        if (provider != null) {
            float version = readLibVersion(database, provider);
            new StringBuilder("Wake up ").append(packageName).append(", version = ").append(version);
        }
    }
}
