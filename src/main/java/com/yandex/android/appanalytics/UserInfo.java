/*
 * Exposes an id, a type and a map of string options for one user.
 */
package com.yandex.android.appanalytics;

import java.util.Map;

/**
 * The user that analytics reports are tied to.
 */
public interface UserInfo {

    String getId();

    String getType();

    Map<String, String> getOptions();
}
