/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.preferences;

import android.content.Context;

import com.yandex.metrica.CounterConfiguration;

public class ComponentPreferences extends BasePreferences {
    public ComponentPreferences(Context context, String name) {
        super(context, name);
    }

    public long getLastSessionTime(long defaultValue) {
        return preferences.getLong("last_session", defaultValue);
    }

    public ComponentPreferences putLastSessionTime(long time) {
        editor().putLong("last_session", time);
        return this;
    }

    public String getApiKey(String defaultValue) {
        return preferences.getString("api_key", defaultValue);
    }

    public ComponentPreferences putApiKey(String apiKey) {
        return (ComponentPreferences) putString("api_key", apiKey);
    }

    public CounterConfiguration.Flag getFlag() {
        return CounterConfiguration.Flag.valueOf(preferences.getString("flag", CounterConfiguration.Flag.UNDEFINED.name()));
    }

    public ComponentPreferences putFlag(CounterConfiguration.Flag flag) {
        return (ComponentPreferences) putString("flag", flag.name());
    }
}
