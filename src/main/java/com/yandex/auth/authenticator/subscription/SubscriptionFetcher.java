/*
 * Fetches the subscription status for one account and uid, blocking the calling thread throughout.
 * It first asks the account manager for an auth token under the configured AmConfig. With a token,
 * it builds an account/subscription URL, queues a SubscriptionRequest on the shared Volley queue
 * and waits on its RequestFuture. Every outcome, whether a response, an exception or an
 * account-manager reply without a token, is written into one status field, and that field is
 * returned.
 */
package com.yandex.auth.authenticator.subscription;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.auth.authenticator.AuthErrorClassifier;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.request.SubscriptionRequest;
import com.yandex.auth.authenticator.request.SubscriptionResponse;
import com.yandex.auth.core.AccountUrlBuilder;
import com.yandex.auth.core.RequestQueueHolder;
import com.yandex.auth.util.AppContext;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public final class SubscriptionFetcher extends AuthErrorClassifier {
    private final SubscriptionParams params;
    /**
     * One result object is kept per fetcher and returned by every call, so values written by an
     * earlier call stay until they are overwritten.
     */
    private AuthResult status = new AuthResult();
    private RequestQueue requestQueue = RequestQueueHolder.getRequestQueue();

    public SubscriptionFetcher(final SubscriptionParams params) {
        this.params = params;
    }

    public final AuthResult fetchSubscription(Account account, int uid) {
        try {
            AppContext context = AppContext.getInstance();
            SubscriptionParams params = this.params;
            YandexAccountManagerContract accountManager = YandexAccountManager.from(context);
            // getResult blocks until the account manager answers, and it throws the checked
            // exceptions caught at the bottom of this method.
            Bundle result = accountManager.getAuthToken(account, null, params.config).getResult();
            if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                params = this.params;
                AccountUrlBuilder builder = new AccountUrlBuilder(params.config);
                // The uid becomes the last path segment as text; for example, 42 becomes "42".
                String uri = builder.build("account", "subscription", String.valueOf(uid));
                RequestFuture<SubscriptionResponse> future = RequestFuture.newFuture();
                SubscriptionRequest request = new SubscriptionRequest(uri, token, future, future);
                requestQueue.add(request);
                try {
                    SubscriptionResponse response = future.get();
                    status.status = response.status;
                }
                catch (InterruptedException ie) {
                    // The interrupt flag is restored so callers can still see it, and the status
                    // stays as it was before this call.
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e) {
                    // Volley failures reach the inherited classifier, together with an empty
                    // response, to set the status.
                    classify(status, new SubscriptionResponse(), e);
                }
            }
            else if (result.containsKey(AccountManager.KEY_INTENT)) {
                // A KEY_INTENT reply means the account manager needs user interaction before it
                // can issue a token, so this is reported as an expired token.
                status.status = "expired token";
            }
            else {
                status.status = "unknown";
            }
        }
        catch (AuthenticatorException ae) {
            // The authenticator's own message becomes the status text.
            status.status = ae.getMessage();
        }
        catch (IOException ioe) {
            status.status = "network";
        }
        catch (OperationCanceledException oce) {
            status.status = "unknown";
        }
        return status;
    }
}
