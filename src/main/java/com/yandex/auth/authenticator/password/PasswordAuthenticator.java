/*
 * Runs a blocking password login and fills a CaptchaAuthResult that every call reuses and returns.
 * It sends a PasswordAuthRequest built from the params' token URL and client credentials, or an
 * ExternalAuthRequest when external service info was given, and then waits for the response. If
 * the error response asks for a captcha, it downloads the captcha image and stores it together
 * with the key. For the LOGIN service, a successful token is then exchanged for a session cookie
 * in a second request, whose status replaces the first one. Other services take the description
 * from the credentials' login.
 */
package com.yandex.auth.authenticator.password;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.AuthErrorClassifier;
import com.yandex.auth.authenticator.ClientCredentials;
import com.yandex.auth.authenticator.request.PasswordAuthRequest;
import com.yandex.auth.authenticator.request.PasswordAuthResponse;
import com.yandex.auth.authenticator.request.SessionCookieRequest;
import com.yandex.auth.authenticator.request.SessionResponse;
import com.yandex.auth.core.AuthJsonRequest;
import com.yandex.auth.core.RequestQueueHolder;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.external.requests.ExternalAuthRequest;

import java.util.concurrent.ExecutionException;

/**
 * Auth helper for password logic.
 */
public final class PasswordAuthenticator extends AuthErrorClassifier {

    private final AuthParams params;

    private CaptchaAuthResult result;

    private RequestQueue requestQueue;

    /**
     * When null, a plain password request is sent; otherwise the external request is used.
     */
    private final ExternalServiceInfo externalConfig;

    private final Credentials credentials;

    public PasswordAuthenticator(final AuthParams params, final Credentials credentials,
                                 ExternalServiceInfo externalConfig) {
        this.params = params;
        result = new CaptchaAuthResult();
        requestQueue = RequestQueueHolder.getRequestQueue();
        this.externalConfig = externalConfig;
        this.credentials = credentials;
    }

    public PasswordAuthenticator(final AuthParams params, final Credentials credentials) {
        this(params, credentials, null);
    }

    public final CaptchaAuthResult authenticate() {
        try {
            RequestFuture<PasswordAuthResponse> future = RequestFuture.newFuture();
            ClientCredentials clientCredentials = new ClientCredentials(
                    params.getToken(),
                    params.getClientId(),
                    params.getClientSecret());

            AuthJsonRequest baseAuthRequest;

            if (externalConfig == null) {
                baseAuthRequest = new PasswordAuthRequest(clientCredentials,
                        credentials, future, future);
            } else {
                // The external request gets the config, the credentials and the future, but not
                // the client credentials built above.
                baseAuthRequest = ExternalAuthRequest.create(params.getConfig(), credentials,
                        future);
            }

            requestQueue.add(baseAuthRequest);
            try {
                final PasswordAuthResponse authResponse = future.get();
                result.details = authResponse.toAuthToken();
                // Overwrites the token's code with the client id from params.
                result.details.code = params.getClientId();
                result.status = authResponse.status;
            } catch (InterruptedException e) {
                // Sets status "unknown" and restores the interrupt flag, so the isOk check below
                // returns early.
                result.status = "unknown";
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                PasswordAuthResponse response = new PasswordAuthResponse();
                AuthErrorClassifier.classify(result, response, e);
                // The key goes into captchaUrl, and the image is fetched from the separate image
                // URL. Max width and height of 0 leave the bitmap unscaled.
                if (response.isCaptchaRequired()) {
                    result.captchaUrl = response.captchaKey;
                    String captchaImageUrl = response.captchaUrl;
                    RequestFuture<Bitmap> future3 = RequestFuture.newFuture();
                    ImageRequest imageRequest = new ImageRequest(captchaImageUrl, future3, 0, 0,
                            null, future3);
                    requestQueue.add(imageRequest);
                    // Also blocks. A failed download raises ExecutionException to the outer catch,
                    // which classifies it again over the captcha status.
                    result.captchaImage = future3.get();
                }
            }
            // Every failure returns here, including a captcha demand, so callers must check
            // captchaImage on a non-ok result.
            if (!result.isOk()) {
                return result;
            }

            if (params.isLogin()) {
                String token = result.details.token;
                String mdeviceid = params.getDeviceId();

                RequestFuture<SessionResponse> sessionFuture = RequestFuture.newFuture();
                SessionCookieRequest sessionCookieRequest = new SessionCookieRequest(token,
                        mdeviceid, sessionFuture, sessionFuture);

                requestQueue.add(sessionCookieRequest);
                // A failure of the session request goes to the outer catch and overwrites the
                // status.
                SessionResponse response = sessionFuture.get();
                result.description = response.login;
                // The session status replaces the token status, so the final result reflects the
                // cookie step.
                result.status = response.status;
            } else {
                // Services other than LOGIN make no second request and report the login from the
                // credentials.
                result.description = credentials.getLogin();
            }
            // Reached only on paths that do not return early, so a failed call leaves service at
            // its earlier value.
            result.service = params.getService();

        } catch (InterruptedException e) {
            // An interruption of the session or captcha wait ends here with status "unknown", and
            // the interrupt flag is not restored.
            result.status = "unknown";
        } catch (ExecutionException e) {
            classify(result, e);
        }
        return result;
    }
}
