/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.db;

import com.yandex.metrica.impl.CounterEvent;
import com.yandex.metrica.impl.component.session.SessionDescription;

public class DatabaseHelper {
    public void insertEvent(CounterEvent event, SessionDescription session) {
    }
}
