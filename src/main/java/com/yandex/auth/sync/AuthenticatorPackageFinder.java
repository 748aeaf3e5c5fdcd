/*
 * Finds the package that registers the authenticator for the current system account type. It uses
 * that package to build a content URI for the package's provider and an explicit intent for one of
 * its services. getPackageForType scans the AccountManager authenticator descriptions, and
 * findPackageName, getProviderUri and createServiceIntent all start from it.
 */
package com.yandex.auth.sync;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.util.UriUtils;

import java.util.List;

public final class AuthenticatorPackageFinder extends ProviderLocator {

    private AccountManager accountManager;

    public AuthenticatorPackageFinder(Context context) {
        super(context);
        accountManager = AccountManager.get(context);
    }

    /**
     * Scans the registered authenticators in order and returns the first package whose type equals
     * accountType, or null when none does. accountType must not be null, because equals is called
     * on it.
     */
    public final String getPackageForType(String accountType) {
        AuthenticatorDescription[] types = accountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription type : types) {
            if (accountType.equals(type.type)) {
                return type.packageName;
            }
        }

        return null;
    }

    @Override
    public final String findPackageName() {
        return getPackageForType(Authenticator.getCurrentAccountTypeInSystem());
    }

    /**
     * Null when no authenticator package exists, when AccountProviderLookup finds no provider in
     * it, or when that provider has no authority.
     */
    public final Uri getProviderUri(@NonNull String what) {
        String packageName = getPackageForType(Authenticator.getCurrentAccountTypeInSystem());
        Uri uri = null;
        if (packageName != null) {
            ProviderInfo info = AccountProviderLookup.getFirstProvider(packageManager, packageName);
            if (info != null && info.authority != null) {
                uri = UriUtils.buildContentUri(info.authority, what);
            }
        }

        return uri;
    }

    /**
     * The intent is returned only when exactly one service matches. Then its component is pinned,
     * which makes the intent explicit. No match or several matches give null.
     */
    public final Intent createServiceIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(findPackageName());

        Intent result = null;
        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> services = mgr.queryIntentServices(intent, 0);

        if (services != null && services.size() == 1) {
            ResolveInfo resolveInfo = services.get(0);
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            ComponentName component = new ComponentName(serviceInfo.packageName, serviceInfo.name);
            intent.setComponent(component);
            result = intent;
        }

        return result;

    }
}
