package com.yandex.auth.config;

import com.yandex.auth.AmTypes;

/**
 * Configuration an application supplies to the account manager: client credentials, services,
 * affinity, account type and build flavour.
 */
public interface ClientConfig {

    /**
     * Package name which identifies the application.
     */
    String getPackageName();

    /**
     * OAuth client id of the application.
     */
    String getClientId();

    /**
     * Secret for {@link #getClientId()}.
     */
    String getClientSecret();

    /**
     * Client id used to get an X-token.
     */
    String getXtokenClientId();

    /**
     * Secret for {@link #getXtokenClientId()}.
     */
    String getXtokenClientSecret();

    /**
     * Client id used to get registration/authorization tokens.
     */
    String getYtClientId();

    /**
     * Secret for {@link #getYtClientId()}.
     */
    String getYtClientSecret();

    /**
     * Client id for getting an X-token.
     */
    String getYtXtokenClientId();

    /**
     * Password for {@link #getYtXtokenClientId()}.
     */
    String getYtXtokenClientSecret();

    /**
     * Service list, provided by your account provider.
     */
    AmTypes.Service[] getServices();

    /**
     * Account affinity.
     */
    AmTypes.Affinity getAffinity();

    /**
     * API host for registration.
     */
    String getRegistratorHost();

    /**
     * Account type.
     */
    int getAccountType();

    /**
     * Serialized form of this configuration.
     */
    byte[] toBytes();

    /**
     * @return true if app is debug
     */
    boolean isDebugApp();

    /**
     * Client id used for the payment service.
     */
    String getPaymentClientId();

    /**
     * Secret for getPaymentClientId().
     */
    String getPaymentClientSecret();
}
