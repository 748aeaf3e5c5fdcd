/*
 * Subclasses MetricaAnalyticsTracker only to fix the API key given to its constructor, so callers
 * pass just a Context.
 */
package com.yandex.android.metricaamwrapper;

import android.content.Context;

import com.yandex.android.metricawrapper.MetricaAnalyticsTracker;

/**
 * The tracker that an app hands to the account library: the account manager's events go under the
 * account manager's own API key.
 */
public class AmMetricaAnalyticsTracker extends MetricaAnalyticsTracker {

    private static final String AM_API_KEY = "account-manager";

    public AmMetricaAnalyticsTracker(Context context) {
        // Every instance gets the same fixed key, whichever app creates it.
        super(context, AM_API_KEY);
    }
}
