/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl;

import com.yandex.metrica.impl.component.ComponentHost;

import java.util.concurrent.Executor;

public class EventDispatcher {
    public EventDispatcher(ComponentHost host, Executor executor) {
    }

    public void onNewEvent() {
    }

    public void resume() {
    }

    public void flush() {
    }
}
