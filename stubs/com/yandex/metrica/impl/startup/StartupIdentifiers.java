/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.startup;

import android.content.Context;
import android.os.Bundle;

import com.yandex.metrica.impl.preferences.IdentifierPreferences;

import java.util.Map;

public class StartupIdentifiers {
    public enum Scope { IDENTIFIERS, ALL }

    private final IdentifierPreferences preferences;
    private String uuid;
    private String deviceId;

    public StartupIdentifiers(Context context, IdentifierPreferences preferences, String defaultUuid) {
        this.preferences = preferences;
        this.uuid = preferences.getStoredValue() != null ? preferences.getStoredValue() : defaultUuid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIdHash() {
        return deviceId == null ? null : Integer.toHexString(deviceId.hashCode());
    }

    public long getServerTimeOffset() {
        return 0;
    }

    public boolean isReady(Scope scope) {
        return uuid != null && deviceId != null;
    }

    public void update(Bundle bundle) {
        uuid = bundle.getString("uuid", uuid);
        deviceId = bundle.getString("device_id", deviceId);
    }

    public void save() {
        preferences.putString("uuid", uuid).commit();
    }

    public ValueSource getSource() {
        return ValueSource.STORED;
    }

    public boolean isExpired() {
        return false;
    }

    public void fillIdentifiers(Map<String, String> values) {
        values.put("yandex_mobile_metrica_uuid", uuid);
        values.put("yandex_mobile_metrica_device_id", deviceId);
    }

    public void fillAll(Map<String, String> values) {
        fillIdentifiers(values);
    }
}
