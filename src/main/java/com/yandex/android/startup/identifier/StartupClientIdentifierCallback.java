/*
 * Single-method callback that receives the startup identifier result packed into an Android
 * Bundle.
 */
package com.yandex.android.startup.identifier;

import android.os.Bundle;

/**
 * @deprecated use {@link StartupClientIdentifierDataCallback}.
 *
 * Gets the result as a Bundle with the {@link StartupClientIdentifierDescription.ResultKey} keys.
 */
@Deprecated
public interface StartupClientIdentifierCallback {

    void onRequestStartupClientIdentifierComplete(Bundle result);
}
