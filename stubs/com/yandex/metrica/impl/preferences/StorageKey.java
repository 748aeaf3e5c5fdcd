/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.preferences;

public class StorageKey {
    private final String name;

    public StorageKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return name;
    }
}
