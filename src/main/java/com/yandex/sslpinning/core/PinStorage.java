/*
 * Contract for string sets kept per type key, with whole-map reads and saves, per-item edits and a
 * last-modified time that callers can read or bump.
 */
package com.yandex.sslpinning.core;

import java.util.Map;
import java.util.Set;

interface PinStorage {

    void addDefaultValues(String type, String[] values);

    Map<String, Set<String>> readAll();

    void save(Map<String, Set<String>> typesMap);

    Set<String> read(String type);

    boolean addItem(String type, String item);

    boolean removeItem(String type, String item);

    void setItems(String type, Set<String> items);

    long getLastModified();

    void updateLastModified();
}
