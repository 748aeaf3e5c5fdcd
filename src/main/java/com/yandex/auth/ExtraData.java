/*
 * Key-value access to string data: list the keys, read one, write one.
 */
package com.yandex.auth;

import java.util.Set;

/**
 * The named values an account carries besides its token.
 */
public interface ExtraData {

    Set<String> getKeySet();

    String get(String key);

    boolean put(String key, String value);
}
