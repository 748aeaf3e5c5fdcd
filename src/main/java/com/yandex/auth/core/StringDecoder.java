/*
 * decode returns its argument unchanged, null included.
 */
package com.yandex.auth.core;

/**
 * The client ids and secrets are kept in the form the app gives them; they travel as they are.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String value) {
        return value;
    }
}
