/*
 * Carries analytics calls as ResultReceiver messages and turns them back into tracker calls. The
 * static helpers pack an event name and params, or user info, into a Bundle and send it with a
 * code to AuthHelper.getDefaultReceiver(). Nothing is sent when that returns null. onReceiveResult
 * unpacks by code: 1 reports an event through AnalyticsReporter.trackAppEvent, 2 and 3 start and
 * end a tracker session for the current activity, and 4 and 5 set or track user info. The codes
 * and Bundle keys used when sending must match the ones read in onReceiveResult.
 */
package com.yandex.auth.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.yandex.android.appanalytics.AppAnalyticsTracker;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.util.AuthUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AnalyticsEventReceiver extends ResultReceiver {
    private static final String tag = AuthUtils.getClassName(AnalyticsEventReceiver.class);

    private static AnalyticsEventReceiver instance;

    public static AnalyticsEventReceiver getInstance() {
        if(instance == null)
            instance = new AnalyticsEventReceiver();
        return instance;
    }

    public static void reportEvent(String eventName) {
        reportEventWithParams(eventName, null);
    }

    public static void reportEventWithParams(String eventName, HashMap<String, String> params) {
        ResultReceiver receiver = AuthHelper.getDefaultReceiver();
        if(receiver != null) {
            Bundle data = new Bundle();
            data.putString("event", eventName);
            // Params are added only when present; the receiving side then reads them back as null.
            if(params != null)
                data.putSerializable("params", params);
            receiver.send(1, data);
        }
    }

    public final static void setUserInfo(AnalyticsUserInfo info) {
        sendUserInfo(4, info);
    }

    public final static void trackUserInfo(AnalyticsUserInfo info) {
        sendUserInfo(5, info);
    }

    /**
     * A null info is sent as an empty Bundle, which onReceiveResult turns back into a null user
     * info.
     */
    private final static void sendUserInfo(int eventType, AnalyticsUserInfo info) {
        ResultReceiver receiver = AuthHelper.getDefaultReceiver();
        if(receiver != null) {
            Bundle data;
            if(info == null)
                data = new Bundle();
            else {
                data = new Bundle();
                data.putString("id", info.getId());
                data.putString("type", info.getType());
                if(info.options != null)
                    data.putSerializable("options", info.options);
            }
            receiver.send(eventType, data);
        }
    }

    public static void notifyResume() {
        ResultReceiver receiver = AuthHelper.getDefaultReceiver();
        if(receiver != null)
            receiver.send(2, null);
    }

    public static void notifyPause() {
        ResultReceiver receiver = AuthHelper.getDefaultReceiver();
        if(receiver != null)
            receiver.send(3, null);
    }

    private AnalyticsEventReceiver() {
        // A null Handler makes a local send call onReceiveResult directly on the sending thread.
        super(null);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Code 1 needs a non-null Bundle with an "event" key; params that are missing or
        // unreadable arrive as null, and the event is then tracked without parameters.
        if(resultCode == 1) {
            if(resultData.containsKey("event")) {
                String eventName = resultData.getString("event");
                Map<String, String> params = getSerializableMap(resultData, "params");
                AnalyticsReporter.trackAppEvent(eventName, params);
                String.format(Locale.US, "reported event %s with params %s", eventName, params);
            }
        }
        else if(resultCode == 2) {
            // Session calls are skipped when there is no current activity or no tracker.
            Activity activity = AuthHelper.getCurrentActivity();
            if(activity != null) {
                AppAnalyticsTracker tracker = AuthHelper.analyticsTracker;
                if(tracker != null) {
                    new StringBuilder("onResume for ").append(activity.getClass().getSimpleName());
                    tracker.onStartSession(activity);
                }
            }
        }
        else if(resultCode == 3) {
            Activity activity = AuthHelper.getCurrentActivity();
            if(activity != null) {
                AppAnalyticsTracker tracker = AuthHelper.analyticsTracker;
                if(tracker != null) {
                    new StringBuilder("onPause for ").append(activity.getClass().getSimpleName());
                    tracker.onEndSession(activity);
                }
            }
        }
        else if(resultCode == 4) {
            AnalyticsUserInfo info = null;
            // An empty Bundle marks a null user info, as produced by sendUserInfo.
            if(!resultData.isEmpty()) {
                info = AnalyticsUserInfo.fromBundle(resultData);
            }
            AnalyticsReporter.setUserInfo(info);
            new StringBuilder("Set userInfo = ").append(info);
        }
        else if(resultCode == 5) {
            AnalyticsUserInfo info = null;
            if(!resultData.isEmpty()) {
                info = AnalyticsUserInfo.fromBundle(resultData);
            }
            AnalyticsReporter.trackUserInfo(info);
            new StringBuilder("Track userInfo = ").append(info);
        }
    }

    @SuppressWarnings("unchecked")
    private static final Map<String, String> getSerializableMap(Bundle resultData, String key) {
        try {
            if(resultData.containsKey("params"))
                return (HashMap<String, String>)resultData.getSerializable(key);
        }
        catch(Exception exception) {
            return null;
        }
        return null;
    }
}
