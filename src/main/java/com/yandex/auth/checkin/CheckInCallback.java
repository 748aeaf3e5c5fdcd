/*
 * Account-manager callback wrapper. When the future yields a bundle with an auth token, account
 * name and type, it queues a CheckInTask on the shared executor and calls onAccountReady with the
 * name. Any failure is swallowed. The wrapped delegate, if one was given, always runs afterwards
 * with the same future.
 */
package com.yandex.auth.checkin;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.yandex.auth.async.CommandExecutor;
import com.yandex.auth.util.AuthUtils;

public abstract class CheckInCallback implements AccountManagerCallback<Bundle> {

    private AccountManagerCallback<Bundle> delegate;

    static {
        AuthUtils.getClassName(CheckInCommand.class);
    }

    public CheckInCallback(final AccountManagerCallback<Bundle> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run(final AccountManagerFuture<Bundle> future) {
        try {
            final Bundle result = future.getResult();
            if (result != null && result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                // A check-in is started only when all three values are present.
                if (accountName != null && accountType != null && token != null) {
                    CommandExecutor.getInstance().submit(new CheckInTask(accountName, accountType, token));
                    onAccountReady(accountName);
                }
            }
        }
        catch (Exception e) {
            // ignore
        }
        // This runs after the try block, so the delegate is called even when getting the result or
        // onAccountReady threw.
        if (delegate != null) {
            delegate.run(future);
        }
    }

    public abstract void onAccountReady(String accountName);
}
