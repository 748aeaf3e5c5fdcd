/*
 * Sends analytics calls on to every registered tracker. One process-wide instance holds a list of
 * AppAnalyticsTracker objects, and each session, event and user-info call is forwarded to them in
 * registration order. Registration and the session and event calls are synchronized on the
 * instance, so those calls do not interleave.
 */
package com.yandex.android.appanalytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppAnalytics implements AppAnalyticsTracker {

    /**
     * Kept in registration order with no nulls and no duplicates; nothing ever removes an entry.
     */
    private List<AppAnalyticsTracker> trackers;

    /**
     * Private, so getInstance is the only way to reach the object; until a tracker is registered,
     * every forwarded call does nothing.
     */
    private AppAnalytics() {
        trackers = new ArrayList<>();
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so exactly one
     * instance is ever created.
     */
    private static class SingletonHolder {
        private static final AppAnalytics INSTANCE = new AppAnalytics();
    }

    public static AppAnalytics getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void registerTracker(AppAnalyticsTracker tracker) {
        // contains compares with equals, so a tracker equal to one already registered is ignored,
        // and null is dropped without error.
        if (tracker!= null && !trackers.contains(tracker)) {
            trackers.add(tracker);
        }

    }

    @Override
    public synchronized void onStartSession(Activity activity) {
        for (AppAnalyticsTracker tracker: trackers) {
            tracker.onStartSession(activity);
        }
    }

    @Override
    public synchronized void onEndSession(Activity activity) {
        for (AppAnalyticsTracker tracker: trackers) {
            tracker.onEndSession(activity);
        }
    }

    @Override
    public synchronized void trackEvent(String eventName) {
        for (AppAnalyticsTracker tracker: trackers) {
            tracker.trackEvent(eventName);
        }
    }

    @Override
    public synchronized void trackEvent(String eventName, Map<String, String> arguments) {
        for (AppAnalyticsTracker tracker: trackers) {
            tracker.trackEvent(eventName, arguments);
        }
    }

    @Override
    public void setUserInfo(UserInfo userInfo) {
        for (AppAnalyticsTracker tracker: trackers) {
            tracker.setUserInfo(userInfo);
        }
    }

    @Override
    public void trackUserInfo(UserInfo userInfo) {
        for (AppAnalyticsTracker tracker: trackers) {
            tracker.trackUserInfo(userInfo);
        }
    }
}
