/*
 * Supplies PasswordAuthenticator with the token URL, client credentials, device id, service and
 * config for one password login.
 */
package com.yandex.auth.authenticator.password;

import com.yandex.auth.AmTypes;
import com.yandex.auth.config.ClientConfig;

public interface AuthParams {

    boolean isLogin();
    AmTypes.Service getService();

    String getToken();

    String getDeviceId();

    String getClientId();

    String getClientSecret();

    ClientConfig getConfig();
}
