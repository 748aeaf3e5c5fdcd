/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl;

public final class EventConstants {
    public enum EventType { EVENT_TYPE_ALIVE }

    private EventConstants() {
    }
}
