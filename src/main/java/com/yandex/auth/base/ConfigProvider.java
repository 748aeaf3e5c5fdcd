/*
 * Supplies the AmConfig that a screen or fragment works with.
 */
package com.yandex.auth.base;

import com.yandex.auth.AmConfig;

public interface ConfigProvider {
    AmConfig getConfig();
}
