/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.preferences;

import android.content.Context;

public class IdentifierPreferences extends BasePreferences {
    public IdentifierPreferences(Context context) {
        super(context, null);
    }

    public String getStoredValue() {
        return preferences.getString("uuid", null);
    }
}
