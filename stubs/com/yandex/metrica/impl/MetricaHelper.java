/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl;

import android.content.Context;

import com.yandex.metrica.CounterConfiguration;

public final class MetricaHelper {
    private MetricaHelper() {
    }

    public static String getComponentSignature(Context context, CounterConfiguration configuration, String packageName) {
        return packageName;
    }

    public static boolean hasStartupParams(Object startupParams) {
        return startupParams != null;
    }

    public static void release(EventDispatcher dispatcher) {
    }

    public static boolean getDefaultFlagValue(Context context) {
        return true;
    }
}
