/*
 * Creates, on its first call, one Handler bound to the main Looper and returns that same instance
 * afterwards.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import android.os.Handler;
import android.os.Looper;

/**
 * One main-thread handler shared by the providers.
 */
class HandlerFactory {

    private static Handler sHandler;

    /**
     * Synchronized so that two first calls at once cannot create two handlers.
     */
    static synchronized Handler getInstance() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }
}
