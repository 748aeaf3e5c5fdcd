/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica;

import android.os.ResultReceiver;

public class CounterConfiguration {
    public enum Flag { TRUE, FALSE, UNDEFINED }

    public String getPackageName() {
        return null;
    }

    public boolean isMainReporter() {
        return true;
    }

    public int getMaxReportsCount() {
        return 1;
    }

    public ResultReceiver getResultReceiver() {
        return null;
    }
}
