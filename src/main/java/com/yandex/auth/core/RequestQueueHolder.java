/*
 * Builds the SDK's User-Agent string once and returns the request queue held by the pinning
 * registry's network provider.
 */
package com.yandex.auth.core;

import android.os.Build;

import com.android.volley.RequestQueue;

import java.util.Locale;

public final class RequestQueueHolder {
    private static final Object lock = new Object();
    private static String userAgent = null;


    public static String getUserAgent() {
        // Checked twice: outside the lock to skip locking once the value is set, and inside it so
        // that only one thread builds the string.
        if(userAgent == null) {
            synchronized(lock) {
                if(userAgent == null) {
                    // 280 splits into major 2 and minor 80, giving a version that starts with 2.80
                    // followed by the fixed third part.
                    int ver = Integer.parseInt("280");
                    int major = ver / 100;
                    int minor = ver % 100;
                    String version = String.format(Locale.US, "%s.%s.%s", major, minor, "1999");
                    String model = Build.MODEL;
                    String manufacturer = Build.MANUFACTURER;
                    String androidVersion = Build.VERSION.RELEASE;
                    // The result has the form SDK name/version (manufacturer model; Android
                    // release).
                    userAgent = String.format(Locale.US, "com.yandex.mobile.auth.sdk/%s (%s %s; Android %s)", version, manufacturer, model, androidVersion);
                }
            }
        }

        return userAgent;
    }
    public static final RequestQueue getRequestQueue() {
        return PinningRegistry.getInstance().networkProvider.getClient();

    }
}
