/*
 * Lets a deprecated Bundle callback stand where a data callback is expected: each result is
 * converted with Util.identifierToBundle and then passed on.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import com.yandex.android.startup.identifier.StartupClientIdentifierCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;

/**
 * Hands the result to a legacy Bundle callback, which may be null.
 */
@SuppressWarnings("deprecation")
class LegacyCallbackAdapter implements StartupClientIdentifierDataCallback {

    private final StartupClientIdentifierCallback mCallback;

    LegacyCallbackAdapter(StartupClientIdentifierCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onRequestStartupClientIdentifierComplete(StartupClientIdentifierData data) {
        // With a null callback the result is dropped and no conversion is done, so callers may
        // pass null when they do not want the result.
        if (mCallback != null) {
            mCallback.onRequestStartupClientIdentifierComplete(Util.identifierToBundle(data));
        }
    }
}
