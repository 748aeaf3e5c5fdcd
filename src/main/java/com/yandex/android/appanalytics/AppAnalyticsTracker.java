/*
 * Declares the session, event and user-info calls that each analytics backend implements and that
 * AppAnalytics forwards to every registered tracker.
 */
package com.yandex.android.appanalytics;

import android.app.Activity;

import java.util.Map;

public interface AppAnalyticsTracker {

    void onStartSession(Activity activity);

    void onEndSession(Activity activity);

    void trackEvent(String eventName);

    void trackEvent(String eventName, Map<String, String> arguments);

    void setUserInfo(UserInfo userInfo);

    void trackUserInfo(UserInfo userInfo);

}
