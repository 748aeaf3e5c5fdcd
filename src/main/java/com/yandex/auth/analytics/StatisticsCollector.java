/*
 * Builds flat string maps of app and device attributes for analytics, keyed by outgoing parameter
 * name. Two static tables map each outgoing key to an internal attribute name. resolveAll walks
 * one table, asks resolveValue for each attribute from the shared AnalyticsEnvironment singleton,
 * and keeps only non-null values. getAppStatistics and getDeviceStatistics differ only in the
 * table they use and in the uuidAsSystem flag, which reaches only the uuid and device-id lookups.
 */
package com.yandex.auth.analytics;

import com.yandex.auth.util.AuthUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Статистика, которая покидает телефон.
 */
public class StatisticsCollector {
    static {
        AuthUtils.getClassName(StatisticsCollector.class);
    }

    /**
     * Maps each outgoing key to an internal attribute name, and several keys can share one
     * attribute. The attribute name must match a branch in resolveValue, or the key is dropped
     * from the result.
     */
    private static final Map<String, String> appKeys = new HashMap<String, String>();
    private static final Map<String, String> deviceKeys = new HashMap<String, String>();

    static {
        appKeys.put("app_id", "client_app_package_name");
        appKeys.put("app_platform", "os_id");
        appKeys.put("manufacturer", "manufacturer");
        appKeys.put("model", "hardware_model");
        appKeys.put("app_version_name", "client_app_version");
        appKeys.put("am_version_name", "am_compound_version");
        appKeys.put("am_app", "master_app_with_version");
        appKeys.put("uuid", "app_uuid");
        appKeys.put("deviceid", "app_device_id");
    }

    static {
        // Both language keys resolve to the same locale attribute, so the device map carries the
        // language value twice.
        deviceKeys.put("device_language_sys", "locale");
        deviceKeys.put("device_locale", "locale");
        deviceKeys.put("device_geo_coarse", "geo_location");
        deviceKeys.put("device_hardware_id", "hardware_id");
        deviceKeys.put("device_os_id", "os_id");
        deviceKeys.put("device_application", "client_app_with_version");
        deviceKeys.put("device_cell_provider", "cell_provider");
        deviceKeys.put("device_hardware_model", "manufacturer_with_hardware");
        deviceKeys.put("device_clid", "app_clid");
        deviceKeys.put("device_app_uuid", "app_uuid");
    }

    /**
     * Maps one internal attribute name to its current value, or returns null for a name with no
     * branch. initialize() runs on every lookup, before any field is read. uuidAsSystem matters
     * only for app_uuid and app_device_id.
     */
    private static String resolveValue(String name, boolean uuidAsSystem) {
        AnalyticsEnvironment environment = AnalyticsEnvironment.getInstance();
        environment.initialize();

        if (name.equals("client_app_package_name")) {
            return environment.configPackageName;
        }

        if (name.equals("os_id")) {
            // Formats with the default locale, unlike the Locale.US branches below. For example,
            // version 9 with codename P gives "Android 9 (P)".
            return String.format("Android %s (%s)",
                    environment.osVersion, environment.osCodename);
        }

        if (name.equals("manufacturer")) {
            return environment.manufacturer;
        }

        if (name.equals("hardware_model")) {
            return environment.model;
        }

        if (name.equals("client_app_version")) {
            return environment.appVersion;
        }

        if (name.equals("am_compound_version")) {
            return formatAmVersion(environment);
        }

        if (name.equals("master_app_with_version")) {
            return String.format(Locale.US, "%s %s",
                    environment.packageName, environment.appVersionName);
        }

        if (name.equals("app_uuid")) {
            return environment.getUuid(uuidAsSystem);
        }

        if (name.equals("app_device_id")) {
            return environment.getDeviceId(uuidAsSystem);
        }

        if (name.equals("locale")) {
            return environment.language;
        }

        if (name.equals("geo_location")) {
            return environment.geoLocation;
        }

        if (name.equals("hardware_id")) {
            return environment.androidId;
        }

        if (name.equals("client_app_with_version")) {
            return String.format(Locale.US, "%s %s",
                    environment.configPackageName, environment.appVersion);
        }

        if (name.equals("cell_provider")) {
            return environment.registrationId;
        }

        if (name.equals("manufacturer_with_hardware")) {
            return String.format(Locale.US, "%s %s", environment.manufacturer, environment.model);
        }

        if (name.equals("app_clid")) {
            return environment.clid;
        }

        return null;
    }

    /**
     * Returns null when productId is null. Otherwise the id is read as a float and divided by 100:
     * productId "512" with buildNumber "7" gives "5.12(7)". A non-numeric id keeps the -100
     * default and gives "-1.00(7)".
     */
    private static String formatAmVersion(AnalyticsEnvironment environment) {
        String prodId = environment.productId;
        String result = null;
        if (prodId != null) {
            float prodIdFloat = -100f;
            try {
                prodIdFloat = Float.parseFloat(prodId);
            } catch (NumberFormatException ignored) {
            }
            result = String.format(Locale.US, "%.2f(%s)", prodIdFloat / 100, environment.buildNumber);
        }
        return result;
    }

    private static Map<String, String> resolveAll(Map<String, String> keys, boolean uuidAsSystem) {
        Map<String, String> result = new HashMap<String, String>();
        // Iterates a HashMap, so key order in the result is not fixed. Keys whose value resolves
        // to null are left out rather than stored as null.
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            String key = entry.getKey();
            String value = resolveValue(entry.getValue(), uuidAsSystem);
            if (value != null) {
                result.put(key, value);
            }
        }
        new StringBuilder("Fetched statistics is ").append(result.toString());
        return result;
    }

    public static Map<String, String> getAppStatistics() {
        // App statistics resolve uuid and device id with uuidAsSystem true; device statistics
        // below pass false.
        return resolveAll(appKeys, true);
    }

    public static Map<String, String> getDeviceStatistics() {
        return resolveAll(deviceKeys, false);
    }
}
