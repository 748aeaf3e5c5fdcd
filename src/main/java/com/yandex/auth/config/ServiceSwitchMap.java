/*
 * Builds two static lookup tables once, at class load. The first, indexed by AmTypes.Service
 * ordinal, maps LOGIN to 1, PAYMENT to 2 and TEAM to 3, and leaves 0 for any other constant.
 */
package com.yandex.auth.config;

import com.yandex.auth.AmTypes;

public final class ServiceSwitchMap {
    public static final int[] $SwitchMap$com$yandex$auth$AmTypes$Service = new int[AmTypes.Service.values().length];
    static final int[] statusMap;

    static {
        try {
            $SwitchMap$com$yandex$auth$AmTypes$Service[AmTypes.Service.LOGIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yandex$auth$AmTypes$Service[AmTypes.Service.PAYMENT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yandex$auth$AmTypes$Service[AmTypes.Service.TEAM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Sized by the number of ConfigValidator.ComponentType constants; slots 0, 1 and 2 receive
        // 1, 2 and 3.
        statusMap = new int[ConfigValidator.ComponentType.values().length];
        try {
            statusMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            statusMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            statusMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
