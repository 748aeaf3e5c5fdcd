/*
 * Helpers for permission checks, network state, and converting a result into the older Bundle
 * form. isNetworkConnected asks ConnectivityManager only when the app has been granted
 * ACCESS_NETWORK_STATE.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDescription;

class Util {
    public static boolean hasUsedPermission(PackageManager packageManager, String packageName, String permissionName) {
        int result = packageManager.checkPermission(permissionName, packageName);
        // checkPermission checks the named package rather than the caller, so this works for any
        // installed package name.
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasNetworkStatePermission(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        return hasUsedPermission(packageManager, packageName, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts as connected, so without the permission the method reports true.
        boolean isConnected = true;

        if (hasNetworkStatePermission(context)) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // A null active network means none is available, and it reads as disconnected.
            isConnected = networkInfo != null && networkInfo.isConnected();
        }

        return isConnected;
    }

    @Deprecated
    static Bundle identifierToBundle(StartupClientIdentifierData data) {
        // Writes each ResultKey entry; the ids are stored as null for error results, and a null
        // data argument throws NullPointerException.
        Bundle bundle = new Bundle();
        bundle.putString(StartupClientIdentifierDescription.ResultKey.DEVICE_ID, data.getDeviceId());
        bundle.putString(StartupClientIdentifierDescription.ResultKey.UUID, data.getUuid());
        bundle.putInt(StartupClientIdentifierDescription.ResultKey.ERROR_CODE, data.getErrorCode());
        bundle.putString(StartupClientIdentifierDescription.ResultKey.ERROR_MESSAGE, data.getErrorDescription());
        return bundle;
    }
}
