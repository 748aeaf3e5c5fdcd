/*
 * Holds a device id and a uuid, read either from a Bundle under "device_id" and "uuid" or from
 * startup identifier data; a null source leaves both fields null.
 */
package com.yandex.auth.analytics;

import android.os.Bundle;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;

public final class DeviceIdentifiers {
    public String deviceId, uuid;

    public DeviceIdentifiers(Bundle bundle) {
        if(bundle != null) {
            this.deviceId = bundle.getString("device_id");
            this.uuid = bundle.getString("uuid");
        }
    }

    public DeviceIdentifiers(StartupClientIdentifierData data) {
        if(data != null) {
            this.deviceId = data.getDeviceId();
            this.uuid = data.getUuid();
        }
    }
}
