/*
 * Nothing is cached. Each call builds a fresh AccountPreferencesImpl, and a read resolves the
 * stored name through the owning BaseAccountManager. The result therefore follows both the stored
 * preference and the manager's accounts at the time of the call.
 */
package com.yandex.auth.core;

import android.content.Context;

import com.yandex.auth.YandexAccount;
import com.yandex.auth.preferences.AccountPreferences;
import com.yandex.auth.preferences.impl.AccountPreferencesImpl;

/**
 * Keeps the current account's name in the library's preferences and finds the account by it. A
 * picked or added account becomes current; a received token makes its account current when there
 * is none.
 */
public class AccountStoreImpl implements AccountStore {

    private final Context context;
    private final BaseAccountManager owner;

    public AccountStoreImpl(Context context, BaseAccountManager owner) {
        this.context = context;
        this.owner = owner;
    }

    @Override
    public void setCurrentAccount(YandexAccount account) {
        AccountPreferences preferences = new AccountPreferencesImpl(context);
        // A null account stores a null name, which clears the selection.
        preferences.edit2(context).setCurrentAccountName(account == null ? null : account.name).apply();
    }

    @Override
    public YandexAccount getCurrentAccount() {
        String name = new AccountPreferencesImpl(context).getCurrentAccountName();
        // When no name is stored, this returns null without asking the manager.
        return name == null ? null : owner.getAccount(name);
    }

    @Override
    public void selectAccount(YandexAccount account) {
        setCurrentAccount(account);
    }

    @Override
    public void onAccountAdded(YandexAccount account) {
        setCurrentAccount(account);
    }

    @Override
    public void onAuthTokenReceived(YandexAccount account) {
        // Only a token received while no account is current changes the selection. Later tokens
        // for other accounts leave it as it is.
        if (getCurrentAccount() == null) {
            setCurrentAccount(account);
        }
    }
}
