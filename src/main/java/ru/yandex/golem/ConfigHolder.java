/*
 * Holds the most recent AmConfig in a static field; getConfig returns null until setConfig runs.
 */
package ru.yandex.golem;

import com.yandex.auth.AmConfig;

public class ConfigHolder {
    private static AmConfig mConfig;

    public static AmConfig getConfig() {
        return mConfig;
    }

    public static void setConfig(AmConfig config) {
        mConfig = config;
    }
}
