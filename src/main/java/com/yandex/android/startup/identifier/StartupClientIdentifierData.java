/*
 * Declares a startup identifier result: a device id and uuid, or an error code with its
 * description and a network-error flag.
 */
package com.yandex.android.startup.identifier;

public interface StartupClientIdentifierData {

    String getDeviceId();

    String getUuid();

    boolean hasError();

    boolean isNetworkError();

    int getErrorCode();

    String getErrorDescription();
}
