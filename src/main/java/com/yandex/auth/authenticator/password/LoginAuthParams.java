/*
 * Gives password authentication its parameters for a login-style service. The service is fixed
 * once at construction. Each getter then derives its value afresh from the config and that
 * service: the token URL, the xtoken client id and secret, and a device id string from
 * AccountUrlBuilder. isLogin is true only for LOGIN, and that makes PasswordAuthenticator also
 * fetch session cookies.
 */
package com.yandex.auth.authenticator.password;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.core.AccountUrlBuilder;
import com.yandex.auth.core.LoginUrlBuilder;
import com.yandex.auth.util.UriUtils;

/**
 * Collection of params for password authenticator.
 */
public final class LoginAuthParams implements AuthParams {

    private final AmConfig config;

    private final AmTypes.Service service;

    public LoginAuthParams(final AmConfig config, final String login, final AmTypes.Service service) {
        this.config = config;
        // An explicit service wins; a null one is resolved from the login and the config's account
        // type.
        if (service != null) {
            this.service = service;
        } else {
            this.service = UriUtils.resolveService(login, config.getAccountType());
        }
    }

    @Override
    public final boolean isLogin() {
        // Putting the constant first makes a null service give false instead of throwing.
        return  AmTypes.Service.LOGIN.equals(service);
    }

    @Override
    public final AmTypes.Service getService() {
        return service;
    }

    @Override
    public final String getToken() {
        LoginUrlBuilder loginUrlBuilder = new LoginUrlBuilder(config, service);
        return loginUrlBuilder.buildUrl("token");
    }

    @Override
    public final String getDeviceId() {
        return new AccountUrlBuilder(config).build();
    }

    @Override
    public final String getClientId() {
        return config.getXtokenClientIdForService(service);
    }

    @Override
    public final String getClientSecret() {
        return config.getXtokenClientSecretForService(service);
    }

    @Override
    public final ClientConfig getConfig() {
        return config;
    }

}
