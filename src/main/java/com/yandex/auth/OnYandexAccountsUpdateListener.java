/*
 * The listener supplies its own filter and receives the list of accounts that match it.
 */
package com.yandex.auth;

import java.util.List;

/**
 * Told of the accounts that its predicate chooses whenever the accounts change.
 */
public interface OnYandexAccountsUpdateListener {

    AccountsPredicate getAccountsPredicate();

    void onYandexAccountsUpdated(List<YandexAccount> accounts);
}
