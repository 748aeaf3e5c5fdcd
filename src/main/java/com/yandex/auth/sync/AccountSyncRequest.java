/*
 * Holder that carries the account for a sync together with two ways to report its Boolean result:
 * an AccountManagerCallback with a Handler, and a DelegatingFuture.
 */
package com.yandex.auth.sync;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.os.Handler;

import com.yandex.auth.async.DelegatingFuture;

public final class AccountSyncRequest {
    /**
     * Fields are package-private and mutable, so classes in this package read them directly.
     */
    Account account;
    AccountManagerCallback<Boolean> callback;
    Handler handler;
    DelegatingFuture<Boolean> asyncCallback;

    public AccountSyncRequest(Account account, AccountManagerCallback<Boolean> callback, Handler handler, DelegatingFuture<Boolean> asyncCallback) {
        this.account = account;
        this.callback = callback;
        this.handler = handler;
        this.asyncCallback = asyncCallback;
    }
}
