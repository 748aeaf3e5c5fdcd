/*
 * Keeps one string in a preferences file with the "_clientpreferences" suffix, under a key built
 * from "USER_INFO". That key is created in onInitStorage, so reads and writes depend on that hook
 * having run first.
 */
package com.yandex.metrica.impl.preferences;

import android.content.Context;

public class UserInfoPreferences extends BasePreferences {

    private static final StorageKey userInfoKey = new StorageKey("USER_INFO");

    private StorageKey storage;

    public UserInfoPreferences(Context context) {
        super(context, null);
    }

    @Override
    protected void onInitStorage() {
        super.onInitStorage();
        storage = new StorageKey(userInfoKey.getName());
    }

    @Override
    protected String getFileSuffix() {
        return "_clientpreferences";
    }

    public String getStoredValue() {
        // Returns null when nothing has been stored yet.
        return preferences.getString(storage.getKey(), null);
    }

    public UserInfoPreferences setStoredValue(String value) {
        return (UserInfoPreferences) putString(storage.getKey(), value);
    }
}
