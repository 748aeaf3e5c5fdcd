/*
 * Runs on the main thread for a MainThreadCommand. It gets the account manager API for the owner's
 * context and calls notifyAccountsUpdated on it.
 */
package com.yandex.auth.sync.command;

import com.yandex.auth.core.AccountManagerApi;
import com.yandex.auth.core.AccountManagerFactory;

final class MainThreadRunnable implements Runnable {

    private MainThreadCommand owner;

    MainThreadRunnable(MainThreadCommand owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AccountManagerApi api = AccountManagerFactory.getAccountManager(owner.context);
        api.notifyAccountsUpdated();
    }
}
