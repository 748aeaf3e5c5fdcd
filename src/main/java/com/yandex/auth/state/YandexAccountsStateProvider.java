/*
 * Collects read-only information about accounts and account-manager applications on the device.
 * Accounts come straight from the system AccountManager by type. Applications are found by
 * resolving the add-account intent and keeping the packages that request the read-credentials
 * permission for the type. The package registered as authenticator for that type is then marked as
 * master, and each package's credentials provider is asked for its library version. Nothing is
 * cached, so every call queries the system services again.
 */
package com.yandex.auth.state;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class YandexAccountsStateProvider {

    private static final String                   TAG                         = YandexAccountsStateProvider.class.getSimpleName();
    private static final String                   READ_CREDENTIALS            = "com.yandex.permission.READ_CREDENTIALS";
    private static final String                   READ_CREDENTIALS_DEBUG      = "com.yandex.permission.READ_CREDENTIALS_DEBUG";
    private static final String                   ADD_YANDEX_ACCOUNT_ACTION   = "com.yandex.intent.ADD_ACCOUNT";
    public static final String                    YANDEX_ACCOUNT              = "com.yandex.passport";
    public static final String                    DEBUG_ACCOUNT               = "com.yandex.passport.debug";
    public static final String                    OLD_ACCOUNT                 = "com.yandex";
    public static final float                     AUTH_LIB_UNKNOWN_VERSION    = -1.0f;
    /**
     * Fixed order prod, debug, old; used both to walk all types and to exclude them in
     * getNonYandexAccounts.
     */
    private static final List<String>             sAccountTypes               = Collections.unmodifiableList(Arrays.asList(YANDEX_ACCOUNT, DEBUG_ACCOUNT, OLD_ACCOUNT));

    /**
     * Source-retention annotations that limit String parameters to the listed constants for lint
     * checks; they have no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({YANDEX_ACCOUNT, DEBUG_ACCOUNT, OLD_ACCOUNT})
    public @interface AccountType {
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({READ_CREDENTIALS, READ_CREDENTIALS_DEBUG})
    public @interface ReadCredentials {
    }

    /**
     * Prod results come first, then debug. Each part is sorted on its own, so the combined list
     * keeps all prod entries ahead of the debug ones.
     */
    @NonNull
    public List<ApplicationInfo> getYandexAccountsApplications(@NonNull final Context context) {
        List<ApplicationInfo> list = new ArrayList<>();
        list.addAll(getYandexAccountsApplications(context, YANDEX_ACCOUNT));
        list.addAll(getYandexAccountsApplications(context, DEBUG_ACCOUNT));
        return list;
    }

    /**
     * Only prod and debug map to a permission; passing OLD_ACCOUNT throws IllegalArgumentException
     * from getAmPackagesByAccountType.
     */
    @NonNull
    public List<ApplicationInfo> getYandexAccountsApplications(@NonNull final Context context, @AccountType String accountType) {
        List<PackageInfo> amPackages = getAmPackagesByAccountType(context, accountType);
        // Null when no authenticator is registered for the type. equals(null) is then false for
        // every package, so no entry is marked master.
        String masterApplicationName = getYandexMasterPackage(context, accountType);
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applicationInfoList = new ArrayList<>();
        for (PackageInfo packageInfo : amPackages) {
            boolean isMaster = packageInfo.packageName.equals(masterApplicationName);

            String label = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            // Queries a content provider inside each package, so this is one cross-process call
            // per application.
            float authlibVersion = getAuthlibVersion(context, packageInfo);
            applicationInfoList.add(new ApplicationInfo(label, packageInfo, isMaster, authlibVersion, accountType));
        }
        // Sort keys are account type ignoring case, then master first, then higher library version
        // first, then package name ignoring case. The master and version keys compare rhs against
        // lhs to get descending order. For example, versions 2.5 and -1.0 sort 2.5 first, so
        // packages with an unknown version (-1.0) end up last.
        Collections.sort(applicationInfoList, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
                int type = lhs.accountType.compareToIgnoreCase(rhs.accountType);
                if (type != 0) {
                    return type;
                }
                int master = Boolean.valueOf(rhs.isMaster).compareTo(lhs.isMaster);
                if (master != 0) {
                    return master;
                }
                int lib = Float.valueOf(rhs.authlibVersion).compareTo(lhs.authlibVersion);
                if (lib != 0) {
                    return lib;
                }
                return lhs.packageName.compareToIgnoreCase(rhs.packageName);
            }
        });
        return applicationInfoList;
    }

    /**
     * Prod accounts followed by debug accounts; unlike getYandexAccounts(Context), old-type
     * accounts are left out.
     */
    @NonNull
    public List<AccountInfo> getPhoneAccounts(@NonNull final Context context) {
        List<AccountInfo> prod = getYandexAccounts(context, YANDEX_ACCOUNT);
        List<AccountInfo> debug = getYandexAccounts(context, DEBUG_ACCOUNT);
        List<AccountInfo> result = new ArrayList<>();
        result.addAll(prod);
        result.addAll(debug);
        return result;
    }

    @NonNull
    public List<AccountInfo> getYandexAccounts(@NonNull final Context context) {
        List<AccountInfo> accountInfos = new ArrayList<>();
        // Walks sAccountTypes in declared order, so the results come grouped as prod, debug, then
        // old.
        for (@AccountType String accountType : sAccountTypes) {
            accountInfos.addAll(getYandexAccounts(context, accountType));
        }
        return accountInfos;
    }

    @NonNull
    public List<AccountInfo> getYandexAccounts(@NonNull final Context context, @AccountType String accountType) {
        List<AccountInfo> accountInfos = new ArrayList<>();
        AccountManager accountManager = AccountManager.get(context);
        // When the type has no accounts, AccountManager returns an empty array, which gives an
        // empty list.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        for (int i = 0; i < accounts.length; i++) {
            accountInfos.add(new AccountInfo(accounts[i]));
        }
        return accountInfos;
    }

    @NonNull
    public List<AccountInfo> getNonYandexAccounts(@NonNull Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        // Takes accounts of every type and keeps those whose type is not one of the three in
        // sAccountTypes.
        Account[] systemAccounts = accountManager.getAccounts();
        List<AccountInfo> infos = new ArrayList<>();
        for (Account account : systemAccounts) {
            if (!sAccountTypes.contains(account.type)) {
                infos.add(new AccountInfo(account));
            }
        }
        return infos;
    }

    private List<PackageInfo> getAmPackagesByAccountType(Context context, @AccountType String accountType) {
        List<PackageInfo> packages;
        // OLD_ACCOUNT has no matching permission, so it falls through to the default branch and
        // throws.
        switch (accountType) {
            case YANDEX_ACCOUNT: {
                packages = getAmPackagesByPermissions(context, READ_CREDENTIALS);
                break;
            }
            case DEBUG_ACCOUNT: {
                packages = getAmPackagesByPermissions(context, READ_CREDENTIALS_DEBUG);
                break;
            }
            default: {
                throw new IllegalArgumentException("can't find packages for provided account type");
            }
        }
        return packages;
    }

    private List<PackageInfo> getAmPackagesByPermissions(Context context, @ReadCredentials String requiredPermission) {
        // Every package with an activity that handles the add-account action is a candidate before
        // the permission filter runs.
        Intent intent = new Intent(ADD_YANDEX_ACCOUNT_ACTION, null);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

        List<PackageInfo> accountManagerPackages = new ArrayList<>();

        for (ResolveInfo resolveInfo : resolveInfoList) {
            android.content.pm.ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            try {
                // Permissions are needed for the filter below, and providers for
                // getAuthlibVersion, which iterates packageInfo.providers.
                PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);

                // A null permission would accept every candidate; within this class callers always
                // pass one of the two constants.
                if (requiredPermission == null) {
                    accountManagerPackages.add(packageInfo);
                } else {
                    String permissions[] = packageInfo.requestedPermissions;
                    // break stops after the first matching entry, so one resolved activity adds
                    // its package at most once.
                    for (String permission : permissions) {
                        if (requiredPermission.equals(permission)) {
                            accountManagerPackages.add(packageInfo);
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package removed between the intent query and this lookup is logged and
                // skipped.
                Log.e(TAG, "package name not found", e);
            }
        }
        return accountManagerPackages;
    }

    private float getAuthlibVersion(Context context, PackageInfo packageInfo) {
        // Providers are tried in declared order, and the first one guarded by a read-credentials
        // permission that answers decides the version.
        for (ProviderInfo providerInfo : packageInfo.providers) {
            if (!isAmProvider(providerInfo)) {
                continue;
            }
            try {
                // Reads the first column of the first row at the provider's lib path, where
                // AccountProvider returns its library version as a float.
                Uri uri = Uri.parse("content://" + providerInfo.authority + "/lib");
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                cursor.moveToNext();
                float version = cursor.getFloat(0);
                cursor.close();
                return version;
            } catch (Exception e) {
                Log.d(TAG, "Can't access content provider");
            }
        }
        // Returned when no provider qualifies or every query failed; -1.0 makes the package sort
        // last among its type.
        return AUTH_LIB_UNKNOWN_VERSION;
    }

    private String getYandexMasterPackage(Context context, @AccountType String accountType) {
        AccountManager accountManager = AccountManager.get(context);
        // The first authenticator whose type equals accountType supplies the master package name.
        AuthenticatorDescription[] authenticatorDescriptions = accountManager.getAuthenticatorTypes();

        for (AuthenticatorDescription desc : authenticatorDescriptions) {
            if (accountType.equals(desc.type)) {
                return desc.packageName;
            }
        }
        return null;
    }

    /**
     * A prefix match accepts the exact permission names as well as any longer names that begin
     * with them.
     */
    private boolean isAmProvider(@NonNull ProviderInfo providerInfo) {
        return providerInfo.readPermission != null &&
                (providerInfo.readPermission.startsWith(READ_CREDENTIALS) || providerInfo.readPermission.startsWith(READ_CREDENTIALS_DEBUG));
    }

}
