/*
 * Exchanges an xtoken for session cookies in two blocking network steps. First, a TokenRequest
 * goes to the LOGIN service's token URL with the xtoken client id and secret. Then the token it
 * yields is sent with a device id string built from config in a SessionCookieRequest. Both
 * requests go through the shared Volley request queue, and the calling thread waits on a
 * RequestFuture for each. Every call writes into the same result object, which the method returns.
 */
package com.yandex.auth.authenticator.cookie;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.AmTypes;
import com.yandex.auth.authenticator.AuthErrorClassifier;
import com.yandex.auth.authenticator.AuthFailureResult;
import com.yandex.auth.authenticator.ClientCredentials;
import com.yandex.auth.authenticator.request.CookieResponse;
import com.yandex.auth.authenticator.request.InvalidSessionResponse;
import com.yandex.auth.authenticator.request.SessionCookieRequest;
import com.yandex.auth.authenticator.request.SessionResponse;
import com.yandex.auth.authenticator.request.TokenRequest;
import com.yandex.auth.core.AccountUrlBuilder;
import com.yandex.auth.core.LoginUrlBuilder;
import com.yandex.auth.core.RequestQueueHolder;

import java.util.concurrent.ExecutionException;

/**
 * Xtoken 2 cookie authenticator.
 * <p/>
 * Instance is not thread safe and does not support concurrent operations. User should synchronize it correctly.
 */
public final class CookieAuthenticator extends AuthErrorClassifier {

    private final CookieParams params;

    /**
     * Created once in the constructor and returned from every call, so fields a call does not
     * overwrite (for example description after an early return) keep values from an earlier call.
     */
    private AuthFailureResult result;

    private RequestQueue requestQueue;

    /**
     * @param params parameters with stored authentication state.
     */
    public CookieAuthenticator(final CookieParams params) {
        this.params = params;
        result = new AuthFailureResult();
        requestQueue = RequestQueueHolder.getRequestQueue();
    }

    public final AuthFailureResult fetchCookies(final String login, final String xtoken) {
        try {
            RequestFuture<CookieResponse> future = RequestFuture.newFuture();
            ClientCredentials clientCredentials = new ClientCredentials(
                    new LoginUrlBuilder(params.config, AmTypes.Service.LOGIN).buildUrl("token"),
                    params.config.getXtokenClientIdForService(AmTypes.Service.LOGIN),
                    params.config.getXtokenClientSecretForService(AmTypes.Service.LOGIN));
            TokenRequest tokenRequest = new TokenRequest(clientCredentials, xtoken, login, future,
                    future);

            requestQueue.add(tokenRequest);
            try {
                // Blocks with no timeout until the request's listener or error listener completes
                // the future.
                final CookieResponse xtokenResponse = future.get();
                result.status = xtokenResponse.status;
                result.details = xtokenResponse.toAuthToken();
            } catch (ExecutionException e) {
                // A failure of the first step is classified into result with a fresh
                // InvalidSessionResponse, and then the isOk check below ends the call.
                AuthErrorClassifier.classify(result, new InvalidSessionResponse(), e);
            }
            // Stops before the second request because on failure result.details may hold no usable
            // token.
            if (!result.isOk()) {
                return result;
            }

            // The string built by AccountUrlBuilder is what the session request receives as its
            // device id argument.
            String mdeviceid = new AccountUrlBuilder(params.config).build();
            RequestFuture<SessionResponse> future2 = RequestFuture.newFuture();
            SessionCookieRequest sessionCookieRequest = new SessionCookieRequest(result.details.token,
                    mdeviceid, future2, future2);

            requestQueue.add(sessionCookieRequest);

            // A failure here is not caught by the inner block, so it reaches the outer catch and
            // is classified without a response object.
            SessionResponse response = future2.get();
            result.status = response.status;
            result.description = response.login;

        } catch (InterruptedException e) {
            // An interruption during either wait ends with status "unknown".
            result.status = "unknown";
        } catch (ExecutionException e) {
            classify(result, e);
        }
        return result;
    }
}
