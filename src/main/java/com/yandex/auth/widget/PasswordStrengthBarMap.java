/*
 * Lookup table sized to the number of Strength values, where index i holds i + 1 for indexes 0 to
 * 3 and any later index stays 0.
 */
package com.yandex.auth.widget;

final class PasswordStrengthBarMap {

    static final int[] STRENGTH_MAP = new int[PasswordStrengthBar.Strength.values().length];

    static {
        try {
            STRENGTH_MAP[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            STRENGTH_MAP[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            STRENGTH_MAP[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            STRENGTH_MAP[3] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
