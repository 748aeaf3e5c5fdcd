/*
 * Account manager that keeps accounts in an AccountsDatabase instead of the platform account
 * store. Current and old accounts are the cached entries whose type equals the system type strings
 * Authenticator reports, and type, affinity and password lookups search the cache by login. Token
 * requests run an AuthTokenTask on the shared executor, while adding, removing and token
 * invalidation also go through the sync manager singleton.
 */
package com.yandex.auth.core;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;

import com.yandex.auth.AmTypes;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.async.CallbackAccountFuture;
import com.yandex.auth.async.CommandExecutor;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.sync.AccountSyncManager;
import com.yandex.auth.sync.database.AccountsDatabase;
import com.yandex.auth.util.UriUtils;
import com.yandex.auth.util.AuthUtils;

import java.util.ArrayList;
import java.util.List;

public class CachedAccountManager extends BaseAccountManager {
	/**
	 * This class keeps no list of its own; each read calls getAccounts on the database.
	 */
	private AccountsDatabase accountCache = new AccountsDatabase();

	static {
		AuthUtils.getClassName(CachedAccountManager.class);
	}

	@Override
	public final boolean isLegacy() {
		return false;
	}
	
	/**
	 * Keeps entries whose type equals the given string exactly, in their original order.
	 */
	private static List<LocalAccount> filterByType(List<LocalAccount> accounts, String type) {
		List<LocalAccount> result = new ArrayList<LocalAccount>();
		for (LocalAccount account : accounts) {
			if (account.type.equals(type)) {
				result.add(account);
			}
		}
		return result;
	}
	
	private YandexAccount findYandexAccount(Account account) {
		return UriUtils.findByLogin((Iterable) accountCache.getAccounts(), account.name);
	}

	/**
	 * A saved entry equal to the new account is replaced by the new object after mergeFrom copies
	 * in the saved data, so its position in the list is kept; if several are equal, each is
	 * replaced. With no equal entry the account is appended. The whole list is then written back,
	 * and the sync manager is told about the account in both cases. A null account changes nothing
	 * and returns false.
	 */
	@Override
	public final boolean addToCache(LocalAccount account) {
		new StringBuilder("Adding account to cache:").append(account);
		
		if (account != null) {
			List<LocalAccount> accounts = accountCache.getAccounts();
			List<LocalAccount> savedAccounts = new ArrayList<LocalAccount>();
			boolean added = false;
			for (LocalAccount savedAccount : accounts) {
				if (savedAccount.equals(account)) {
					account.mergeFrom(savedAccount);
					savedAccounts .add(account);
					added = true;
				} else {
					savedAccounts.add(savedAccount);
				}
			}
			AccountSyncManager.getInstance().addAccount(account);
			if (!added) {
				savedAccounts.add(account);
			}
			accountCache.saveAccounts(savedAccounts);
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected final AccountManagerFuture<Bundle> startAuthRequest(Account account,
			String authTokenType, Bundle options, AccountManagerCallback<Bundle> callback,
			Handler handler) {
		// The callback and handler go to the future, which is submitted to the shared executor and
		// returned at once.
		AuthTokenTask command = new AuthTokenTask(this, account, authTokenType, options);
		CallbackAccountFuture future = new CallbackAccountFuture(context, callback, handler,
				command);
		CommandExecutor.getInstance().submit(future);
		return future;
	}

	@Override
	public AccountManagerFuture<Boolean> removeAccount(Account account,
			AccountManagerCallback<Boolean> callback, Handler handler) {
		return AccountSyncManager.getInstance().removeAccountAsync(account, callback, handler);
	}
	
	@Override
	protected final String getAppPackageName() {
		// Intents built by the base class go to the host app's own package.
		return context.getPackageName();
	}

	@Override
	public final List<LocalAccount> getCurrentAccounts() {
		List<LocalAccount> accounts = accountCache.getAccounts();
		return filterByType(accounts, Authenticator.getCurrentAccountTypeInSystem());
	}

	@Override
	public final List<LocalAccount> getOldAccounts() {
		List<LocalAccount> accounts = accountCache.getAccounts();
		return filterByType(accounts, Authenticator.getOldAccountTypeInSystem());
	}

	@Override
	public final Account[] getLegacyAccounts() {
		return new Account[0];
	}

	@Override
	protected final void checkAccess(Account account) throws SecurityException {
	}

	@Override
	public void invalidateAuthToken(String accessToken) {
		// Invalidation is handed to the sync manager rather than applied to the cache here.
		AccountSyncManager.getInstance().addTokenToInvalidate(accessToken);
	}

	@Override
	public final String getAccountType(Account account) {
		// Each of the lookups below scans the cache for the login and gives null when no entry
		// matches, which makes findAccounts leave that account out.
		YandexAccount yac = findYandexAccount(account);
		return yac != null ? yac.getAccountType() : null;
	}
	
	@Override
	public final AmTypes.Affinity getAccountAffinity(Account account) {
		YandexAccount yac = findYandexAccount(account);
		return yac != null ? yac.getAffinity() : null;
	}

	@Override
	public final String getAccountPassword(Account account) {
		YandexAccount yac = findYandexAccount(account);
		return yac != null ? yac.getPassword() : null;
	}
}
