/*
 * Keeps setting the current account directly apart from three event hooks, so an implementation
 * can decide which events change the current account.
 */
package com.yandex.auth.core;

import com.yandex.auth.YandexAccount;

/**
 * Keeps which account the app works with.
 */
public interface AccountStore {

    void setCurrentAccount(YandexAccount account);

    YandexAccount getCurrentAccount();

    /** The user picked this account. */
    void selectAccount(YandexAccount account);

    /** This account was just added. */
    void onAccountAdded(YandexAccount account);

    /** A token of this account was just received. */
    void onAuthTokenReceived(YandexAccount account);
}
