/*
 * Adapts the AppAnalyticsTracker calls to the YandexMetrica library. Session start and end map to
 * resuming and pausing the activity, and events are reported by name, with or without arguments.
 * User info is converted into the library's own UserInfo type before it is set or reported. The
 * public constructor initializes the library with the given API key.
 */
package com.yandex.android.metricawrapper;

import android.app.Activity;
import android.content.Context;

import com.yandex.android.appanalytics.AppAnalyticsTracker;
import com.yandex.android.appanalytics.UserInfo;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaInternal;

import java.util.HashMap;
import java.util.Map;

public class MetricaAnalyticsTracker implements AppAnalyticsTracker {

    protected String mApiKey = null;
    /**
     * Leaves mApiKey null and skips library initialization; only subclasses and classes in this
     * package can call it.
     */
    protected MetricaAnalyticsTracker() {
    }

    public MetricaAnalyticsTracker(Context context, String apiKey) {
        mApiKey = apiKey;
        YandexMetrica.initialize(context, mApiKey);
    }

    @Override
    public final void onStartSession(Activity activity) {
        YandexMetrica.onResumeActivity(activity);
    }

    @Override
    public final void onEndSession(Activity activity) {
        YandexMetrica.onPauseActivity(activity);
    }

    @Override
    public final void trackEvent(String eventName) {
        YandexMetrica.reportEvent(eventName);
    }

    @Override
    public final void trackEvent(String eventName, Map<String, String> arguments) {
        // reportEvent is called here with a Map of String to Object, so the string map is
        // converted first; a null argument map becomes an empty one.
        final Map<String, Object> castedArguments = cloneParameters(arguments);
        YandexMetrica.reportEvent(eventName, castedArguments);
    }

    @Override
    public void setUserInfo(final UserInfo userInfo) {
        YandexMetricaInternal.setUserInfo(toMetricaUserInfo(userInfo));
    }

    @Override
    public void trackUserInfo(final UserInfo userInfo) {
        YandexMetricaInternal.reportUserInfoEvent(toMetricaUserInfo(userInfo));
    }

    private static final Map<String, Object> cloneParameters(Map<String, String> arguments) {
        // Copying into a new HashMap widens the value type without an unchecked cast and leaves
        // the caller's map untouched.
        return arguments == null ? new HashMap<String, Object>() : new HashMap<String, Object>(arguments);
    }

    private static final com.yandex.metrica.UserInfo toMetricaUserInfo(final UserInfo userInfo) {
        // A null UserInfo maps to null, and that null is passed straight on to the library.
        com.yandex.metrica.UserInfo metricaUserInfo = null;
        if (userInfo != null) {
            metricaUserInfo = new com.yandex.metrica.UserInfo();
            metricaUserInfo.setUserId(userInfo.getId());
            metricaUserInfo.setOptions(userInfo.getOptions());
            metricaUserInfo.setType(userInfo.getType());
        }
        return metricaUserInfo;
    }
}
