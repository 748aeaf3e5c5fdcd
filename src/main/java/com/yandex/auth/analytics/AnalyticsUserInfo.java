/*
 * Carries a user id, an account type and optional string options for the tracker's UserInfo. It
 * can rebuild itself from the Bundle that AnalyticsEventReceiver.sendUserInfo writes under "id",
 * "type" and "options".
 */
package com.yandex.auth.analytics;

import android.os.Bundle;

import com.yandex.android.appanalytics.UserInfo;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsUserInfo implements UserInfo {
    String id, type;
    HashMap<String, String> options;

    /**
     * Used by fromBundle, where the options come back as a whole map instead of being built from
     * one action.
     */
    private AnalyticsUserInfo(String id, String type, HashMap<String, String> options) {
        this.setValues(id, type, options);
    }

    public AnalyticsUserInfo(String id, String type, String action) {
        HashMap<String, String> options = null;
        // A null action leaves options null, so sendUserInfo puts no "options" entry in the
        // Bundle.
        if(action != null) {
            options = new HashMap<String, String>();
            options.put("am_action", action);
        }
        this.setValues(id, type, options);
    }

    private final void setValues(String id, String type, HashMap<String, String> options) {
        this.id = id;
        this.type = type;
        this.options = options;
    }

    public static AnalyticsUserInfo fromBundle(Bundle bundle) {
        String id = bundle.getString("id");
        String type = bundle.getString("type");
        // The unchecked cast throws ClassCastException if "options" holds something other than a
        // HashMap.
        HashMap<String, String> options = bundle.containsKey("options") ? (HashMap<String, String>)bundle.getSerializable("options") : null;
        return new AnalyticsUserInfo(id, type, options);
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getType() {
        return type;
    }

    @Override
    public final Map<String, String> getOptions() {
        // Returns the stored map itself, which may be null.
        return options;
    }

    @Override
    public final String toString() {
        return "AnalyticsUserInfo{" +
                "mId='" + id + '\'' +
                ", mType='" + type + '\'' +
                ", mOptions=" + options +
                '}';
    }
}
