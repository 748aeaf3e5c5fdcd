/*
 * Daily check-in task for the account recorded in CheckInState. execute runs only when a check-in
 * is due. It fetches a token for the stored account and accepts it only if its hash matches the
 * stored hash, then posts it to the login check_in URL and blocks for the answer. An OK answer
 * saves the new check-in time, logout answers wipe the stored state, and BAD_FORMAT or UNKNOWN
 * answers are retried after growing delays. Every other path schedules the next run a day later
 * through BackupScheduler. checkInIfNeeded only records a newly seen token and schedules a run; it
 * sends no request.
 */
package com.yandex.auth.checkin;

import android.accounts.Account;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.auth.checkin.request.AccessTokenRequest;
import com.yandex.auth.checkin.request.CheckinResult;
import com.yandex.auth.core.DefaultConfigs;
import com.yandex.auth.core.LoginUrlBuilder;
import com.yandex.auth.core.RequestQueueHolder;
import com.yandex.auth.sync.BackupScheduler;
import com.yandex.auth.sync.command.SyncTask;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

import java.util.Date;
import java.util.concurrent.ExecutionException;

public class CheckInCommand extends SyncTask {

    /**
     * Indexed by the inherited retryCount. Attempts 0, 1 and 2 wait 5000, 5000 and 60000 ms and
     * pass on attempt+1; at attempt 3 retries stop and the daily schedule takes over.
     */
    private static final long[] RETRY_DELAYS_MS = new long[]{5000, 5000, 60000};

    static {
        AuthUtils.getClassName(CheckInCommand.class);
    }

    public CheckInCommand(final String accountName) {
        super(accountName);
    }

    @Override
    public final synchronized void execute() {
        // The "token" key is removed on every run, even when no check-in is due.
        CheckInState.clearToken();
        CheckInState state = new CheckInState().load();
        // When no check-in is due, nothing is sent or rescheduled.
        if (isCheckInDue(state)) {
            int retryAttempt = retryCount;
            String token;
            try {
                token = fetchToken(state);
            } catch (IllegalStateException e) {
                // The token could not be fetched this time: keep the stored state and try again.
                if (retryAttempt < RETRY_DELAYS_MS.length) {
                    // For example, a failure on attempt 1 schedules attempt 2 after 5000 ms.
                    scheduleCheckIn(retryAttempt + 1, RETRY_DELAYS_MS[retryAttempt]);
                } else {
                    scheduleNextCheckIn(System.currentTimeMillis());
                }
                return;
            }
            // A null token means the account data is missing, the account is gone or the token
            // changed; the stored state is cleared and nothing is rescheduled.
            if (token != null) {
                // The time is taken before the request, so the next day is counted from when the
                // request started.
                long checkInTime = System.currentTimeMillis();
                AmConfig config = DefaultConfigs.get();
                LoginUrlBuilder builder = new LoginUrlBuilder(config, AmTypes.Service.LOGIN);
                String uri = builder.buildUrl("check_in");
                RequestQueue queue = RequestQueueHolder.getRequestQueue();
                RequestFuture<CheckinResult> future = RequestFuture.newFuture();
                Request<CheckinResult> request = new AccessTokenRequest(uri, token, future, future);
                queue.add(request);

                CheckinResult result = awaitResponse(future);

                final boolean done = result.status == CheckinResult.CheckinStatus.OK;
                if (done) {
                    // The new state carries only the time. save skips null and zero fields, so the
                    // stored account, type and hash keys remain.
                    CheckInState next = new CheckInState();
                    next.checkInTime = checkInTime;
                    next.save();
                }

                final boolean logout = result.status == CheckinResult.CheckinStatus.BLOCKED_CLIENT
                        || result.status == CheckinResult.CheckinStatus.CLIENT_NOT_FOUND
                        || result.status == CheckinResult.CheckinStatus.EXPIRED_TOKEN;
                // After clearing, the next check-in is still scheduled below, but it will not be
                // due because no hash is stored.
                if (logout && state.tokenHash == token.hashCode()) {
                    CheckInState.clear();
                }

                final boolean finishedWithError = result.status == CheckinResult.CheckinStatus.BAD_FORMAT
                        || result.status == CheckinResult.CheckinStatus.UNKNOWN;
                // For example, UNKNOWN on attempt 2 waits RETRY_DELAYS_MS[2] = 60000 ms and
                // schedules attempt 3.
                if (finishedWithError && retryAttempt < RETRY_DELAYS_MS.length) {
                    long delay = RETRY_DELAYS_MS[retryAttempt];
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Check retry #").append(retryAttempt).append(" with delay ").append(delay);
                    scheduleCheckIn(retryAttempt + 1, delay);
                } else {
                    // OK, logout answers, any other status and exhausted retries all end here.
                    scheduleNextCheckIn(checkInTime);
                }
            } else {
                CheckInState.clear();
            }
        }
    }

    /**
     * The state passed in comes from CheckInTask with no check-in time, so it is due whenever its
     * hash is non-zero. Only a hash that differs from the stored one is saved, with the current
     * time, which puts the first real check-in a day away. An equal hash changes nothing.
     */
    public static void checkInIfNeeded(final CheckInState ourState) {
        if (isCheckInDue(ourState)) {
            CheckInState state = new CheckInState().load();
            if (ourState.tokenHash != state.tokenHash) {
                ourState.checkInTime = System.currentTimeMillis();
                ourState.save();

                scheduleNextCheckIn(ourState.checkInTime);
            }
        }
    }

    /**
     * Due when a hash is stored and either no check-in time exists or more than 86400000 ms have
     * passed. A check-in at T is not due at exactly T+86400000 but is due one ms later.
     */
    private static boolean isCheckInDue(final CheckInState state) {
        return state.hasTokenHash() && (!state.hasCheckInTime()
                || System.currentTimeMillis() - state.checkInTime
                > 86400000L);
    }

    /**
     * Returns null when the name or type is missing, when the account manager no longer has the
     * account, or when the token's hash differs from the stored one. Any account-manager exception
     * is rethrown as IllegalStateException, which execute turns into a retry.
     */
    private static String fetchToken(final CheckInState state) {
        String token = null;
        if (state.accountName != null && state.accountType != null) {
            Account account = new Account(state.accountName, state.accountType);
            AppContext context = AppContext.getInstance();
            try {
                final YandexAccountManagerContract accountManager = YandexAccountManager.from(context);
                if (accountManager.hasAccount(state.accountName)) {
                    token = accountManager.blockingGetAuthToken(account, DefaultConfigs.get());
                    // Comparing hashes ties the check-in to the token CheckInTask recorded; a
                    // refreshed token is not used.
                    if (token != null && token.hashCode() != state.tokenHash) {
                        // return null-token if we got a different one
                        token = null;
                    }
                } else {
                    String.format("account %s(%s) doesn't exist", state.accountName, state.accountType);
                }
            } catch (Exception e) {
                throw new IllegalStateException(String.format("Got exception while retrieving token for account %s(%s)",
                        state.accountName, state.accountType), e);
            }
        } else {
            String.format("Got wrong account %s(%s) and returning null token", state.accountName, state.accountType);
        }
        return token;
    }

    /**
     * The delay is always 86400000 ms from the moment of scheduling, whatever the given time.
     */
    private static void scheduleNextCheckIn(final long time) {
        Date nextCheckInTime = new Date(time + 86400000L);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Scheduling next checkin for ").append(nextCheckInTime);
        scheduleCheckIn(0, 86400000L);
    }

    /**
     * The attempt number and delay are handed to BackupScheduler along with the app context.
     */
    private static void scheduleCheckIn(final int retryAttempt, final long delay) {
        AppContext context = AppContext.getInstance();
        BackupScheduler.scheduleCheckIn(context, retryAttempt, delay);
    }

    /**
     * Blocks until the request finishes. It starts from UNKNOWN, which is kept on interrupt and on
     * failures without a network response, so those failures get retried.
     */
    private static CheckinResult awaitResponse(final RequestFuture<CheckinResult> future) {
        CheckinResult result =
                new CheckinResult(CheckinResult.CheckinStatus.UNKNOWN);
        try {
            result = future.get();
        } catch (InterruptedException e) {
            // keep the UNKNOWN result
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof VolleyError) {
                VolleyError volleyError = (VolleyError) cause;
                if (volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    String body = AuthUtils.bytesToUtf8(volleyError.networkResponse.data);
                    final StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Check in answered with code ").append(statusCode)
                            .append(" data ").append(body);
                    // The HTTP status code and the UTF-8 body decide the CheckinResult status.
                    result = new CheckinResult(statusCode, body);
                }
            }
        }
        return result;
    }
}
