/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl;

public class StartupController {
    public void requestUpdate() {
    }
}
