/*
 * Holds the account list state as a work fragment. The phase, the loaded accounts and the pending
 * token future are read and written directly by the host fragment. Loading, the account-update
 * listener and the token callback each set the phase and then notify the host.
 */
package com.yandex.auth.login;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yandex.auth.AccountsPredicate;
import com.yandex.auth.AmConfig;
import com.yandex.auth.OnYandexAccountsUpdateListener;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.base.BaseWorkFragment;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.UriUtils;

import java.util.List;

public class AccountListLoader extends BaseWorkFragment implements
        AccountManagerCallback<Bundle>, OnYandexAccountsUpdateListener {

    /**
     * The phases run in order: nothing loaded, accounts loaded, a token requested, then the token
     * result available. An account update or a failed request can move the phase back.
     */
    enum LoadPhase {
        NO_ACCOUNTS_LOADED,
        ACCOUNTS_LOADED,
        WAITING_FOR_TOKEN,
        TOKEN_RECEIVED
    }

    List<YandexAccount> accounts;

    AccountManagerFuture<Bundle> authFuture;

    LoadPhase phase = LoadPhase.NO_ACCOUNTS_LOADED;

    public final void loadAccounts() {
        LoadPhase phase = this.phase;

        // Accounts are fetched and the listener added only once per NO_ACCOUNTS_LOADED state.
        // Repeated calls just notify again.
        if (phase == LoadPhase.NO_ACCOUNTS_LOADED) {

            this.phase = LoadPhase.ACCOUNTS_LOADED;

            Fragment target = getTargetFragment();
            AmConfig config = UriUtils.toAmConfig(target);
            AnalyticsReporter.accountsListed(config);

            AccountManagerFactory.getAccountManager(AppContext.getInstance())
                    .addOnYandexAccountsUpdateListener(this);

            accounts = AccountManagerFactory.getAccountManager(AppContext.getInstance())
                    .getAccounts(getAccountsPredicate());
        }

        notifyTargetFinished();
    }

    @Override
    protected final void releaseWork() {
        AccountManagerFactory.getAccountManager(AppContext.getInstance())
                .removeOnYandexAccountsUpdateListener(this);

        // A token request still pending is cancelled, so its callback does not arrive after the
        // work is released.
        if (authFuture != null && !authFuture.isCancelled()) {
            authFuture.cancel(true);
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> arg0) {
        phase = LoadPhase.TOKEN_RECEIVED;
        authFuture = arg0;

        notifyTargetFinished();
    }

    @Override
    public void onYandexAccountsUpdated(List<YandexAccount> accounts) {
        // Any account change resets the phase to ACCOUNTS_LOADED, even while a token is awaited.
        phase = LoadPhase.ACCOUNTS_LOADED;
        this.accounts = accounts;

        notifyTargetFinished();
    }

    @Override
    public AccountsPredicate getAccountsPredicate() {
        Fragment target = getTargetFragment();
        AmConfig config = UriUtils.toAmConfig(target);
        // With no config on the target fragment the predicate is null.
        return config == null ? null : config.buildAccountsPredicate();
    }
}
