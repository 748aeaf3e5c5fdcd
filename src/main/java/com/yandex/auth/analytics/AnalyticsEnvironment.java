/*
 * Holds one process-wide set of device, app and config values for analytics. initialize fills the
 * platform-derived fields once. applyConfig overwrites the config-derived ones whenever a non-null
 * config arrives. getUuid and getDeviceId return the cached identifiers and can fetch them first
 * through AuthHelper.requestAnalyticsData. The fields set by initialize stay null until it has
 * run, and appVersionName stays "0".
 */
package com.yandex.auth.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.util.AppContext;

import java.util.Locale;

public final class AnalyticsEnvironment {
    private static volatile AnalyticsEnvironment instance;
    /**
     * Static, but set while holding the instance's lock; getInstance hands out a single object, so
     * the check-lock-check in initialize runs its body at most once.
     */
    private static volatile boolean initialized = false;
    private static final Object lock = new Object();

    public String packageName, configPackageName = "unknown", appVersion = "0", appVersionName = "0", productId, buildNumber;

    String language, androidId, osVersion, osCodename, registrationId, manufacturer, model, clid, geoLocation;
    private String uuid, deviceId;

    protected AnalyticsEnvironment() {

    }

    /**
     * Double-checked locking on lock; instance is volatile, so other threads see the fully built
     * object.
     */
    public static AnalyticsEnvironment getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new AnalyticsEnvironment();
            }
        }
        return instance;
    }

    public final void initialize() {
        if(!initialized) {
            synchronized (this) {
                if(!initialized) {
                    Context context = AppContext.getInstance();
                    packageName = context.getPackageName();
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                        // If the package lookup fails, appVersionName keeps its default "0".
                        appVersionName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {}
                    language = Locale.getDefault().getLanguage();
                    androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    osVersion = Build.VERSION.RELEASE;
                    osCodename = Build.VERSION.CODENAME;
                    registrationId = RegistrationPrefs.getOperatorName(context);
                    manufacturer = Build.MANUFACTURER;
                    model = Build.MODEL;
                    productId = "280";
                    buildNumber = "1999";
                    initialized = true;
                }
            }
        }
    }

    /**
     * Copies uuid and deviceId from the config even when they are null; a null value makes
     * loadDeviceIds fetch it again on the next synchronous request.
     */
    public final void applyConfig(AmConfig config) {
        if(config != null) {
            synchronized (this) {
                configPackageName = config.getPackageName();
                appVersion = config.configData.mAppVersion;
                clid = config.configData.mClid;
                uuid = config.configData.mUuid;
                this.deviceId = config.configData.mDeviceId;
                geoLocation = config.configData.mGeoLocation;
            }
        }
    }

    private void loadDeviceIds() {
        // Fetches only when either id is missing; on any exception both keep their earlier values.
        if(deviceId == null || uuid == null) {
            try {
                DeviceIdentifiers identifiers = AuthHelper.requestAnalyticsData(StartupIdentifiersReceiver.getInstance());
                deviceId = identifiers.deviceId;
                uuid = identifiers.uuid;
            } catch(Exception ignored) {}
        }
    }

    /**
     * With false, returns whatever is cached, possibly null, without blocking.
     */
    public final String getUuid(boolean requestSync) {
        if(requestSync)
            loadDeviceIds();
        return uuid;
    }

    public final String getDeviceId(boolean requestSync) {
        if(requestSync)
            loadDeviceIds();
        return deviceId;
    }
}
