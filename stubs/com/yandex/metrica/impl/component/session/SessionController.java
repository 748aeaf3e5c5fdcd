/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.component.session;

import com.yandex.metrica.impl.CounterEvent;
import com.yandex.metrica.impl.component.ComponentHost;
import com.yandex.metrica.impl.preferences.ComponentPreferences;

public class SessionController {
    private final SessionDescription session = new SessionDescription();
    private long eventNumber;

    public SessionController(ComponentHost host, ComponentPreferences preferences) {
    }

    public void update(CounterEvent event) {
        eventNumber++;
    }

    public SessionDescription getCurrentSession() {
        return session;
    }

    public SessionDescription getAliveSession() {
        return session;
    }

    public long getEventNumber() {
        return eventNumber;
    }
}
