/*
 * Receives the startup identifier result as one typed StartupClientIdentifierData object.
 */
package com.yandex.android.startup.identifier;

public interface StartupClientIdentifierDataCallback {

    void onRequestStartupClientIdentifierComplete(StartupClientIdentifierData data);
}
