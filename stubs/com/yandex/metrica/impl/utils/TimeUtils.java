/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.utils;

public final class TimeUtils {
    private TimeUtils() {
    }

    public static long currentDeviceTimeSec() {
        return System.currentTimeMillis() / 1000;
    }
}
