/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl;

import com.yandex.metrica.impl.component.ComponentHost;

public class StartupState {
    public void attach(ComponentHost host) {
    }

    public void update(ComponentHost host) {
    }

    public Object getStartupParams() {
        return null;
    }
}
