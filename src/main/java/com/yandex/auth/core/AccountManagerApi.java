/*
 * Declares the account-manager operations added to the shared contract: listing current, old and
 * legacy accounts, type and password lookups, filtered search by type and affinity, caching an
 * account, reaching the account store, building an external-account intent and pushing updates to
 * listeners.
 */
package com.yandex.auth.core;

import android.accounts.Account;
import android.content.Intent;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.YandexAccountManagerContract;

import java.util.List;

public interface AccountManagerApi extends YandexAccountManagerContract {
	public boolean isLegacy();
	public List<LocalAccount> getCurrentAccounts();
	public List<LocalAccount> getOldAccounts();
	public Account[] getLegacyAccounts();
	public String getAccountType(Account account);
	public String getAccountPassword(Account account);
	/**
	 * The implementation tests accountType against each known type through AccountType.hasType,
	 * and a null affinity matches any affinity.
	 */
	public List<LocalAccount> findAccounts(int accountType, boolean isExplicitly,
			AmTypes.Affinity affinity);
	public boolean addToCache(LocalAccount account);
	public AccountStore getAccountStore();
	public LocalAccount findAccountEntry(String accountName);
	public Intent createAddExternalAccountIntent(AmConfig config, int externalService);
	public void notifyAccountsUpdated();
}
