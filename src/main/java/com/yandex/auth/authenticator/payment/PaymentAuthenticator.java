/*
 * Bundles what a payment sign-in needs as public final fields: a token store, credentials,
 * payment-specific auth params built from the config, and a password authenticator.
 */
package com.yandex.auth.authenticator.payment;

import com.yandex.auth.AmConfig;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.password.AuthParams;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;
import com.yandex.auth.authenticator.password.PaymentAuthParams;
import com.yandex.auth.payment.TokenStore;
import com.yandex.auth.util.UriUtils;

public final class PaymentAuthenticator {
    public final TokenStore tokenStore;
    public final Credentials credentials;
    public final AuthParams params;
    public final PasswordAuthenticator passwordAuthenticator;

    public PaymentAuthenticator(
            TokenStore tokenStore,
            Credentials credentials,
            AmConfig passportConfig,
            PasswordAuthenticator passwordAuthenticator) {
        this.tokenStore = tokenStore;
        // The stored credentials are the result of withCaptchaKey with the config's captcha key,
        // not the argument itself.
        this.credentials = credentials.withCaptchaKey(passportConfig.configData.mCaptchaKey);
        this.params = new PaymentAuthParams(passportConfig);
        this.passwordAuthenticator = passwordAuthenticator;
    }

    /**
     * Returns the stored login run through UriUtils.encode.
     */
    public final String encodedLogin() {
        return UriUtils.encode(credentials.getLogin());
    }
}
