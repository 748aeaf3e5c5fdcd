/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.db;

import com.yandex.metrica.impl.component.ComponentHost;

public final class DatabaseHelperFactory {
    private DatabaseHelperFactory() {
    }

    public static DatabaseHelper get(ComponentHost host) {
        return new DatabaseHelper();
    }

    public static void release(DatabaseHelper helper) {
    }
}
