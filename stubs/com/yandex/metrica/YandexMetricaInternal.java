/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The identifiers that the SDK's startup server would hand out are made here on first request,
 * while the device is online, and kept in preferences.
 */
public final class YandexMetricaInternal {
    private static final String PREFERENCES = "metrica_identifiers";
    private static final String DEVICE_ID = "yandex_mobile_metrica_device_id";
    private static final String UUID_KEY = "yandex_mobile_metrica_uuid";

    private YandexMetricaInternal() {
    }

    public static void initialize(Context context) {
        preferences(context);
    }

    public static String getDeviceId(Context context) {
        return preferences(context).getString(DEVICE_ID, null);
    }

    public static String getUuId(Context context) {
        return preferences(context).getString(UUID_KEY, null);
    }

    public static void requestStartupIdentifiers(final Context context, final IIdentifierCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = preferences(context);
                if (!preferences.contains(UUID_KEY)) {
                    if (!isOnline(context)) {
                        return;
                    }
                    preferences.edit()
                            .putString(DEVICE_ID, UUID.randomUUID().toString().replace("-", ""))
                            .putString(UUID_KEY, UUID.randomUUID().toString().replace("-", ""))
                            .commit();
                }
                Map<String, String> identifiers = new HashMap<String, String>();
                identifiers.put(DEVICE_ID, preferences.getString(DEVICE_ID, null));
                identifiers.put(UUID_KEY, preferences.getString(UUID_KEY, null));
                callback.onReceive(identifiers);
            }
        });
    }

    public static void setUserInfo(UserInfo userInfo) {
        Log.i(YandexMetrica.TAG, "user " + userInfo);
    }

    public static void reportUserInfoEvent(UserInfo userInfo) {
        Log.i(YandexMetrica.TAG, "user event " + userInfo);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
