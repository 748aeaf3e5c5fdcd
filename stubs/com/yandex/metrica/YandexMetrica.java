/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class YandexMetrica {
    static final String TAG = "YandexMetrica";

    private YandexMetrica() {
    }

    public static void initialize(Context context, String apiKey) {
        YandexMetricaInternal.initialize(context);
        Log.i(TAG, "initialize " + apiKey);
    }

    public static void onResumeActivity(Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getName());
    }

    public static void onPauseActivity(Activity activity) {
        Log.i(TAG, "pause " + activity.getClass().getName());
    }

    /**
     * The event is only logged here, where the SDK records it and sends it to its servers.
     */
    public static void reportEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, "event " + eventName + " " + attributes);
    }
}
