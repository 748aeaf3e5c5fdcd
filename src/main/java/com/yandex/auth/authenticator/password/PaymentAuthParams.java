/*
 * Gives password authentication its parameters for the payment service. The service is fixed to
 * PAYMENT, the token URL is built for PAYMENT, and the client id and secret are the payment ones
 * from config. isLogin always returns false, so PasswordAuthenticator skips the session-cookie
 * step. That step is the only shown caller of getDeviceId, which here returns null.
 */
package com.yandex.auth.authenticator.password;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.core.LoginUrlBuilder;

/**
 * Collection of params for password authenticator in the payment service.
 */
public final class PaymentAuthParams implements AuthParams {

    private final AmConfig config;

    public PaymentAuthParams(final AmConfig config) {
        this.config = config;
    }

    @Override
    public final boolean isLogin() {
        return false;
    }

    @Override
    public final AmTypes.Service getService() {
        return AmTypes.Service.PAYMENT;
    }

    @Override
    public final String getToken() {
        LoginUrlBuilder loginUrlBuilder = new LoginUrlBuilder(config, AmTypes.Service.PAYMENT);
        return loginUrlBuilder.buildUrl("token");
    }

    @Override
    public final String getDeviceId() {
        return null;
    }

    @Override
    public final String getClientId() {
        return config.getPaymentClientId();
    }

    @Override
    public final String getClientSecret() {
        return config.getPaymentClientSecret();
    }

    @Override
    public final ClientConfig getConfig() {
        return config;
    }

}
