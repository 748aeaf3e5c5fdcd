/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class BasePreferences {
    protected SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public BasePreferences(Context context, String name) {
        preferences = context.getSharedPreferences((name == null ? context.getPackageName() : name) + getFileSuffix(),
                Context.MODE_PRIVATE);
        onInitStorage();
    }

    protected void onInitStorage() {
    }

    protected String getFileSuffix() {
        return "";
    }

    public BasePreferences putString(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    protected SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public void commit() {
        editor().commit();
    }
}
