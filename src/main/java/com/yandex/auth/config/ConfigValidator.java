/*
 * Each check asks the PackageManager whether the app's own package declares a component,
 * permission or intent filter. A failure goes through reportError, where the debug flag captured
 * at construction decides the outcome. Component checks take an int kind: 2 for a service, 3 for a
 * receiver, and anything else, 1 included, for an activity. Optional checks only log a warning.
 * The static helpers need neither a context nor a config.
 */
package com.yandex.auth.config;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.yandex.auth.AuthHelper;

import java.util.List;
import java.util.Locale;

/**
 * Checks an app's configuration and manifest for what the library needs. A problem throws
 * IllegalStateException in a debug app and is logged in a release one.
 */
public class ConfigValidator {

    private static final String TAG = AuthHelper.buildTag(ConfigValidator.class);

    /**
     * isPermissionUsed can test each of these names against an app's requested permissions.
     */
    public static final String[] internetPermissions = {
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};
    public static final String[] systemAccountPermissions = {
            "android.permission.GET_ACCOUNTS", "android.permission.MANAGE_ACCOUNTS",
            "android.permission.AUTHENTICATE_ACCOUNTS", "android.permission.USE_CREDENTIALS"};

    /** Component kinds, numbered from 1 by the verify methods: activity, service, receiver. */
    public enum ComponentType { ACTIVITY, SERVICE, RECEIVER }

    public final Context context;
    public final String packageName;
    public final boolean debug;
    public final ClientConfig config;

    public ConfigValidator(Context context, ClientConfig config) {
        this.context = context;
        this.config = config;
        // A null context leaves packageName null. The verify methods then cannot be used, because
        // ComponentName rejects a null package.
        this.packageName = context == null ? null : context.getPackageName();
        // config must be non-null. The debug flag is read once here and stays fixed for this
        // validator.
        this.debug = config.isDebugApp();
    }

    /**
     * A config copied from other config data has no context (ConfigBuilder's copying
     * constructors), and there is nothing to check then; a given context must name its package.
     */
    public static void checkContext(Context context) {
        // A null context passes. Only a non-null context without a package name fails, and it
        // throws in release builds too, unlike reportError.
        if (context != null && context.getPackageName() == null) {
            throw new IllegalArgumentException("Context has no package");
        }
    }

    public static void reportError(boolean debug, String message) {
        AuthHelper.logOrThrow(TAG, message, debug, null);
    }

    public static void handleError(boolean debug, String message, Exception e) {
        // The exception's string form is appended directly to the message, and the exception
        // itself is also passed to logOrThrow.
        AuthHelper.logOrThrow(TAG, message + e, debug, e);
    }

    public static String formatMessage(String format, Object... args) {
        // Locale.US keeps number formatting the same whatever the device locale is.
        return String.format(Locale.US, format, args);
    }

    public static boolean isPermissionUsed(PackageInfo packageInfo, String permission) {
        // requestedPermissions is null unless the PackageInfo was fetched with
        // PackageManager.GET_PERMISSIONS and the app requests any permissions; a null array gives
        // false.
        if (packageInfo.requestedPermissions != null) {
            for (String used : packageInfo.requestedPermissions) {
                if (permission.equals(used)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPermissionDeclared(PackageInfo packageInfo, String permission) {
        // Looks at permissions the app defines itself, matched by name, not at the ones it
        // requests.
        if (packageInfo.permissions != null) {
            for (android.content.pm.PermissionInfo declared : packageInfo.permissions) {
                if (permission.equals(declared.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void reportError(String message) {
        reportError(debug, message);
    }

    public void requireValue(String name, String value) {
        if (value == null || value.length() == 0) {
            // Null and zero-length values are reported alike, under the given name.
            reportError("AM config error: " + name + " is not set");
        }
    }

    /**
     * The permission that guards the account provider and the screens that other apps of the same
     * signature start.
     */
    public String getCommunicationPermission() {
        // Chosen by the debug flag from construction, so a debug validator expects the _DEBUG
        // variant.
        return debug ? "com.yandex.permission.READ_CREDENTIALS_DEBUG" : "com.yandex.permission.READ_CREDENTIALS";
    }

    public void verifyProvider(ProviderInfo provider) {
        // There are two separate failures: no provider at all, or a provider that exists but is
        // not exported and so cannot be reached from other apps.
        if (provider == null) {
            reportError("AM verification error: declare an account provider readable with "
                    + "com.yandex.permission.READ_CREDENTIALS");
        } else if (!provider.exported) {
            reportError("AM verification error: the account provider " + provider.name + " must be exported");
        }
    }

    public void verifyService(PackageManager packageManager, ResolveInfo service) {
        // A null resolve result is the only failure; what the resolved service declares is not
        // checked here.
        if (service == null) {
            reportError("AM verification error: declare the com.yandex.auth.AuthenticationService with the "
                    + "com.yandex.accounts.AccountAuthenticator intent filter");
        }
    }

    /**
     * @param kind 1 activity, 2 service, 3 receiver
     * @param required whether a missing component is an error, or only logged
     */
    public ComponentName verifyComponent(PackageManager packageManager, String className, String purpose,
                                         int kind, boolean required) {
        // Built with this validator's own package, so only the app's own components are looked
        // for.
        ComponentName component = new ComponentName(packageName, className);
        if (!isDeclared(packageManager, component, kind)) {
            String message = "AM verification error: declare " + className + " (" + purpose + ")";
            // When required is false there is only a warning. The ComponentName is returned either
            // way, so callers can go on using it.
            if (required) {
                reportError(message);
            } else {
                Log.w(TAG, message);
            }
        }
        return component;
    }

    public ComponentName verifyComponentWithPermission(PackageManager packageManager, String className, String purpose,
                                                       int kind, boolean required, String permission) {
        ComponentName component = verifyComponent(packageManager, className, purpose, kind, required);
        // verifyComponent runs first, so a missing component has already been reported or logged
        // there. Its NameNotFoundException below is then swallowed rather than reported twice.
        try {
            // Uses the same kind numbering as isDeclared. Each info's permission is null when the
            // manifest sets none.
            String declared = kind == 2 ? packageManager.getServiceInfo(component, 0).permission
                    : kind == 3 ? packageManager.getReceiverInfo(component, 0).permission
                    : packageManager.getActivityInfo(component, 0).permission;
            // A null declared permission never matches, so an unprotected component is reported.
            // The permission argument itself must be non-null.
            if (!permission.equals(declared)) {
                reportError("AM verification error: " + className + " must be protected by " + permission);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // reported as a missing component
        }
        return component;
    }

    public IntentFilter makeIntentFilter(String action, String data, String category) {
        // Only the first action, scheme, host and category count, because
        // verifyIntentFilterWithOption reads index 0 of each.
        IntentFilter filter = new IntentFilter(action);
        if (data != null) {
            Uri uri = Uri.parse(data);
            filter.addDataScheme(uri.getScheme());
            if (uri.getHost() != null) {
                filter.addDataAuthority(uri.getHost(), null);
            }
        }
        if (category != null) {
            filter.addCategory(category);
        }
        return filter;
    }

    public void verifyIntentFilter(PackageManager packageManager, String className, IntentFilter filter, int kind) {
        verifyIntentFilterWithOption(packageManager, className, filter, kind, true);
    }

    /**
     * Checks that the component answers an intent of the filter's action, data and category.
     */
    public void verifyIntentFilterWithOption(PackageManager packageManager, String className, IntentFilter filter,
                                             int kind, boolean required) {
        // setPackage limits resolution to this app, so a matching component in another app cannot
        // satisfy the check.
        Intent intent = new Intent(filter.getAction(0)).setPackage(packageName);
        if (filter.countDataSchemes() > 0) {
            String host = filter.countDataAuthorities() > 0 ? filter.getDataAuthority(0).getHost() : "";
            intent.setData(Uri.parse(filter.getDataScheme(0) + "://" + host));
        }
        if (filter.countCategories() > 0) {
            intent.addCategory(filter.getCategory(0));
        }
        // Each query returns only the components whose filters match the intent's action, data and
        // category.
        List<ResolveInfo> found = kind == 2 ? packageManager.queryIntentServices(intent, 0)
                : kind == 3 ? packageManager.queryBroadcastReceivers(intent, 0)
                : packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : found) {
            // Activities and receivers both come back in activityInfo, and services in
            // serviceInfo. Matching is by the fully qualified class name only.
            String name = info.activityInfo != null ? info.activityInfo.name
                    : info.serviceInfo != null ? info.serviceInfo.name : null;
            if (className.equals(name)) {
                // A single match is enough.
                return;
            }
        }
        String message = "AM verification error: " + className + " must handle " + filter.getAction(0);
        if (required) {
            reportError(message);
        } else {
            Log.w(TAG, message);
        }
    }

    /**
     * A lookup with flags 0 only tests whether the component exists, and NameNotFoundException
     * maps to false.
     */
    private static boolean isDeclared(PackageManager packageManager, ComponentName component, int kind) {
        try {
            if (kind == 2) {
                packageManager.getServiceInfo(component, 0);
            } else if (kind == 3) {
                packageManager.getReceiverInfo(component, 0);
            } else {
                packageManager.getActivityInfo(component, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
