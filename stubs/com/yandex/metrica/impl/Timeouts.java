/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl;

public final class Timeouts {
    public static final long COMPONENT_STOP_DELAY = 10000L;

    private Timeouts() {
    }
}
