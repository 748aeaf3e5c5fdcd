/*
 * Identifies a reporting component by package name and signature, and a main flag decides whether
 * the signature joins its string key. fromConfiguration takes the package from the configuration,
 * from a caller id or from a fallback name. fromPackageName builds a main id directly, and both
 * factories return null when no package name is found.
 */
package com.yandex.metrica.impl.component;

import android.content.Context;
import android.text.TextUtils;

import com.yandex.metrica.CounterConfiguration;
import com.yandex.metrica.impl.MetricaHelper;
import com.yandex.metrica.impl.StringUtils;

public class ComponentId {
    private boolean isMain;
    private final String packageName;
    private final String signature;

    public ComponentId(String packageName, String signature, boolean isMain) {
        this.isMain = isMain;
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        // Main ids use the bare package name, while others append the signature: package
        // com.example with signature abc gives com.example_abc. CounterComponent uses this string
        // to name its preference store.
        return isMain ? packageName : packageName + "_" + signature;
    }

    public static ComponentId fromConfiguration(Context context, CounterConfiguration counterConfiguration, Integer referrerPid, String packageName) {
        ComponentId result = null;

        String componentPackageName = counterConfiguration.getPackageName();
        // The package name from the configuration wins; the caller id is tried next, and the
        // packageName argument is used only when no caller id is given.
        if (StringUtils.isNullOrEmpty(componentPackageName)) {
            if (referrerPid != null) {
                String[] packageNames = context.getPackageManager().getPackagesForUid(referrerPid);
                // Only the first package listed for that id is used; a null or empty list leaves
                // the name null, and the method then returns null.
                componentPackageName = (packageNames != null && packageNames.length > 0) ? packageNames[0] : null;
            } else {
                componentPackageName = packageName;
            }
        }

        if (!StringUtils.isNullOrEmpty(componentPackageName)) {
            String signature = MetricaHelper.getComponentSignature(context, counterConfiguration, componentPackageName);
            result = new ComponentId(componentPackageName, signature, counterConfiguration.isMainReporter());
        }

        return result;
    }

    public static ComponentId fromPackageName(String packageName) {
        return !TextUtils.isEmpty(packageName) ? new ComponentId(packageName, null, true) : null;
    }
}
