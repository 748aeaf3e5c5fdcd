/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica;

import java.util.Map;

public interface IIdentifierCallback {
    void onReceive(Map<String, String> params);
}
