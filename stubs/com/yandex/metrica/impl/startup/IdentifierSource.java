/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.startup;

public interface IdentifierSource {
    String getDeviceId();

    String getUuid();

    String getDeviceIdHash();
}
