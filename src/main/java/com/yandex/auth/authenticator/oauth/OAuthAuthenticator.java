/*
 * Exchanges an authorization code for an OAuth token in one blocking request through the shared
 * Volley queue. The token URL and client id come from config for the service in params, and the
 * client secret is chosen by service. The response's token and status are copied into a single
 * AuthResult field, which every call reuses and returns.
 */
package com.yandex.auth.authenticator.oauth;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.authenticator.AuthErrorClassifier;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.ClientCredentials;
import com.yandex.auth.authenticator.request.OAuthTokenRequest;
import com.yandex.auth.authenticator.request.OAuthTokenResponse;
import com.yandex.auth.core.LoginUrlBuilder;
import com.yandex.auth.core.RequestQueueHolder;

import java.util.concurrent.ExecutionException;

public final class OAuthAuthenticator extends AuthErrorClassifier {

    private final OAuthParams params;

    private AuthResult result;

    private RequestQueue requestQueue;

    /**
     * @param params parameters with stored authentication state.
     */
    public OAuthAuthenticator(final OAuthParams params) {
        this.params = params;
        result = new AuthResult();
        requestQueue = RequestQueueHolder.getRequestQueue();
    }

    public final AuthResult fetchToken(final String code) {
        RequestFuture<OAuthTokenResponse> future = RequestFuture.newFuture();
        AmConfig config = params.config;
        String clientSecret;
        // TEAM uses the yt secret and PAYMENT uses the payment secret, while LOGIN and any other
        // service fall back to the default client secret. A null service throws
        // NullPointerException at the switch.
        switch (params.service) {
            case TEAM:
                clientSecret = config.getYtClientSecret();
                break;
            case PAYMENT:
                clientSecret = config.getPaymentClientSecret();
                break;
            default:
                clientSecret = config.getClientSecret();
                break;
        }
        ClientCredentials clientCredentials = new ClientCredentials(
                new LoginUrlBuilder(params.config, params.service).buildUrl("token"),
                params.config.getClientIdForService(params.service),
                clientSecret);
        OAuthTokenRequest oauthTokenRequest = new OAuthTokenRequest(clientCredentials, code,
                future, future);
        requestQueue.add(oauthTokenRequest);
        try {
            final OAuthTokenResponse oauthTokenResponse = future.get();
            result.details = oauthTokenResponse.toAuthToken();
            result.status = oauthTokenResponse.status;
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The result keeps whatever status it already had, which
            // is its initial value on a first call.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Lets classify fill the result from a fresh OAuthTokenResponse when the request
            // failed.
            AuthErrorClassifier.classify(result, new OAuthTokenResponse(), e);
        }
        return result;
    }
}
