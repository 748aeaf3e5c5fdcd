/*
 * Shared base for account managers: it answers account queries, starts add-account and bind flows
 * through intents, and hands token, payment, cookie and subscription requests to background tasks.
 * Subclasses supply the raw account lists, type and affinity lookups, access checks and the way a
 * token request is started. Every account lookup goes through findAccounts, which filters current
 * accounts by system type and affinity and may append accessible old accounts. The account store
 * built in the constructor is shared with the callbacks that report received tokens, and listeners
 * held by the sync manager singleton receive freshly filtered lists.
 */
package com.yandex.auth.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.yandex.auth.AccountType;
import com.yandex.auth.AccountsPredicate;
import com.yandex.auth.AccountsSelector;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.Credentials;
import com.yandex.auth.OnYandexAccountsUpdateListener;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.analytics.AnalyticsEventReceiver;
import com.yandex.auth.analytics.StartupIdentifiersReceiver;
import com.yandex.auth.async.CallbackFutureTask;
import com.yandex.auth.async.CommandExecutor;
import com.yandex.auth.async.YandexAccountManagerCallback;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.sync.AccountSyncManager;
import com.yandex.auth.util.UriUtils;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public abstract class BaseAccountManager implements AccountManagerApi {
	/**
	 * Taken from the application context singleton, not supplied by the caller.
	 */
	protected Context context;
	/**
	 * Package-visible so that AuthTokenCallback can report received tokens to it.
	 */
	AccountStore accountStore;

	static {
		AuthUtils.getClassName(BaseAccountManager.class);
	}
	
	public BaseAccountManager() {
		new Object();
		context = AppContext.getInstance();
		// The store receives this manager before the subclass constructor has run, so subclass
		// field initialisers, such as the cache in CachedAccountManager, have not executed yet at
		// this point.
		accountStore = new AccountStoreImpl(context, this);
	}
	
	/**
	 * Builds a predicate for one login with account type 62, the same value the unfiltered
	 * getAccounts listing uses; a null affinity places no affinity limit.
	 */
	protected static AccountsPredicate createSelector(String accountName, AmTypes.Affinity affinity) {
		AccountsSelector selector = new AccountsSelector();
		selector.setAccountName(accountName);
		selector.setAffinity(affinity);
		selector.setAccountType(62);
		return selector;
	}
	
	private Intent createAddAccountIntent(AmConfig config, Activity activity) {
		// The activity is registered with AuthHelper as a side effect of building the intent,
		// before the caller starts it.
		AuthHelper.setCurrentActivity(activity);
		return createIntent("com.yandex.intent.ADD_ACCOUNT", config);
	}

	private Intent createIntent(String intentName, AmConfig config) {
		String accountManagerAppPackage = getAppPackageName();
		Intent intent = new Intent(intentName);
		// Setting the package limits delivery to the app the subclass names; the extras carry the
		// config and a copy of the analytics receiver.
		intent.setPackage(accountManagerAppPackage);
		ConfigBuilder.putToIntent(config, intent);
		intent.putExtra("analytics_receiver", AuthUtils.copyResultReceiver(AnalyticsEventReceiver.getInstance()));
		return intent;
	}
	
	@Override
	public void addAccountExplicitly(String accountName, String accountType,
			String password, AmConfig config) {
		// The new entry takes its affinity from the config; the account store is not notified
		// here.
		addToCache(new LocalAccount(accountName, accountType, password, config.getAffinity()));
	}
	
	@Override
	public void addAccount(YandexAccount account) {
		// The argument must be a LocalAccount; any other implementation fails the cast with
		// ClassCastException.
		addToCache((LocalAccount) account);
	}
	
	@Override
	public void addAccountFromActivity(Activity activity, int requestCode, AmConfig config) {
		Intent intent = createAddAccountIntent(config, activity);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void addAccountFromFragment(Fragment fragment, int requestCode, AmConfig config) {
		FragmentActivity activity = fragment.getActivity();
		Intent intent = createAddAccountIntent(config, activity);
		// Starting through the fragment's activity routes the result back to that fragment.
		activity.startActivityFromFragment(fragment, intent, requestCode);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void addAccountFromFragment(android.app.Fragment fragment, int requestCode,
			AmConfig config) {
		Intent intent = createAddAccountIntent(config, fragment.getActivity());
		fragment.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public boolean hasAccount(String accountName) {
		// True when a lookup by login with any affinity finds at least one entry.
		return getAccount(accountName) != null;
	}
	
	@Override
	public boolean hasAccounts(AmConfig config) {
		return hasAccounts(config.buildAccountsPredicate());
	}
	
	@Override
	public boolean hasAccounts(AccountsPredicate accountsPredicate) {
		return !getAccounts(accountsPredicate).isEmpty();
	}
	
	@Override
	public Account[] getAccounts(AmConfig config) {
		// A null config means no filter, so the unfiltered type-62 listing is returned.
		AccountsPredicate accountsPredicate = config != null ? config.buildAccountsPredicate()
				: null;
		List<YandexAccount> accounts = getAccounts(accountsPredicate);
		return accounts.toArray(new Account[accounts.size()]);
	}
	
	@Override
	public List<YandexAccount> getAccounts(AccountsPredicate accountsPredicate) {
		List<YandexAccount> accounts;
		// With a predicate, the list comes from findAccounts narrowed by login; without one, the
		// unfiltered type-62 listing is used.
		if (accountsPredicate != null) {
			accounts = UriUtils.toYandexAccounts(getMatchingAccounts(accountsPredicate));
		} else {
			accounts = getAccounts();
		}
		return accounts;
	}
	
	private List<LocalAccount> getMatchingAccounts(AccountsPredicate selector) {
		List<LocalAccount> accounts = findAccounts(selector.getAccountType(), true,
				selector.getAffinity());
		// Accounts found by type and affinity are then narrowed to the predicate's login.
		return UriUtils.filterByLogin(accounts, selector.getAccountName());
	}
	
	@Override
	public YandexAccount getAccount(String accountName) {
		// First match for the login across all affinities, or null when none matches.
		return getFirstAccount(createSelector(accountName, null));
	}
	
	/**
	 * Returns element 0 of the filtered list, so the order findAccounts produces decides which
	 * entry wins when several share a login.
	 */
	protected final YandexAccount getFirstAccount(AccountsPredicate selector) {
		List<YandexAccount> accounts = getAccounts(selector);
		YandexAccount account = null;
		if (accounts.size() > 0) {
			account = accounts.get(0);
		}
		return account;
	}
	
	@Override
	public List<YandexAccount> getAccounts() {
		return UriUtils.toYandexAccounts(findAccounts(62, true, null));
	}

	/**
	 * Builds the result in two passes. First, each current account is kept when its system type
	 * string equals that of a known type accepted by hasType for accountType, and its affinity
	 * matches. Second, old accounts are appended when hasType accepts type 2, isExplicitly is true
	 * and the affinity is null or PROD.
	 */
	@Override
	public final List<LocalAccount> findAccounts(int accountType, boolean isExplicitly,
			AmTypes.Affinity affinity) {
		SparseArray<String> currentTypes = DefaultConfigs.getSystemAccountTypes();
		List<LocalAccount> result = new ArrayList<LocalAccount>();
		int currentTypesSize = currentTypes.size();
		for (LocalAccount account : getCurrentAccounts()) {
			// A null type from the subclass lookup simply fails the equals test below, so such an
			// account is left out.
			String curSystemType = getAccountType(account);
			for (int j = 0; j < currentTypesSize; j++) {
				int type = currentTypes.keyAt(j);
				String systemType = currentTypes.get(type);
				// An account that matches more than one known type entry is added once for each,
				// so the result can hold duplicates.
				if (AccountType.hasType(type, accountType) && systemType.equals(curSystemType)
						&& (affinity == null || (getAccountAffinity(account) == affinity))) {
					result.add(account);
				}
			}
		}
		if (AccountType.hasType(2, accountType) && isExplicitly
				&& (affinity == null || affinity == AmTypes.Affinity.PROD)) {
			// Old-type accounts are included only when they are accessible
			for (LocalAccount account : getOldAccounts()) {
				try {
					// A SecurityException drops only that account; the loop goes on with the next
					// one.
					checkAccess(account);
					result.add(account);
				} catch (SecurityException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Subclasses start the real request; the base passes the callback and handler through without
	 * wrapping them further.
	 */
	abstract protected AccountManagerFuture<Bundle> startAuthRequest(Account account,
			String authTokenType, Bundle options, AccountManagerCallback<Bundle> callback,
			Handler handler);
	
	abstract protected String getAppPackageName();
	
	abstract protected void checkAccess(Account account) throws SecurityException;
	
	/**
	 * Rejects a null account first; the token type string and the options bundle both come from
	 * Authenticator for this account and config, and a copy of the startup identifiers receiver is
	 * added when one exists.
	 */
	private AccountManagerFuture<Bundle> fetchAuthToken(Account account,
			AccountManagerCallback<Bundle> callback, AmConfig config, Handler handler) {
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		String authToken = Authenticator.getAccountIdentifier(account, config);
		Bundle options = Authenticator.getAccountBundle(account, config);
		StartupIdentifiersReceiver identifiersReceiver = StartupIdentifiersReceiver.getInstance();
		if (identifiersReceiver != null) {
			options.putParcelable("identifiers_receiver",
					AuthUtils.copyResultReceiver(identifiersReceiver));
		}
		return startAuthRequest(account, authToken, options, callback, handler);
	}
	
	@Override
	public AccountManagerFuture<Bundle> getAuthToken(Account account,
			AccountManagerCallback<Bundle> callback, AmConfig config) {
		return getAuthToken(account, callback, config, null);
	}
	
	@Override
	public AccountManagerFuture<Bundle> getAuthToken(Account account,
			AccountManagerCallback<Bundle> callback, AmConfig config, Handler handler) {
		// The given account is swapped for the stored entry with the same name when one exists;
		// otherwise it is used as given. A null account throws NullPointerException here, before
		// fetchAuthToken's own check.
		Account actualAccount = getAccount(account.name);
		account = actualAccount != null ? actualAccount : account;
		// The wrapper lets the account store learn about the token once the account is reported
		// ready, then hands the result on to the caller's callback.
		AuthTokenCallback checkinCallback = new AuthTokenCallback(this, callback);
		return fetchAuthToken(account, checkinCallback, config, handler);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public String blockingGetAuthToken(Account account, AmConfig config)
			throws AuthenticatorException, OperationCanceledException, IOException {
		String authToken = null;
		// Unlike getAuthToken there is no fallback to the given object: an unknown name gives null
		// and fetchAuthToken throws IllegalArgumentException.
		YandexAccount yandexAccount = getAccount(account.name);
		AccountManagerFuture<Bundle> resultFuture = fetchAuthToken(yandexAccount, null, config,
				null);
		// getResult blocks until the request completes, so this method must not run on the main
		// thread.
		Bundle result = resultFuture.getResult();
		if (result == null) {
			new StringBuilder("blockingGetAuthToken: null has returned from getResult() for ")
					.append(yandexAccount);
		} else {
			// The store is told only when the bundle holds a token key; the method returns null
			// when the result is null or lacks that key.
			if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				accountStore.onAuthTokenReceived(yandexAccount);
			}
			authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
		}
		return authToken;
	}
	
	@Override
	public Future<Bundle> getAuthTokenByCredentials(Credentials credentials,
			YandexAccountManagerCallback<Bundle> callback, AmConfig config) {
		return getAuthTokenByCredentials(credentials, callback, config, null);
	}
	
	@Override
	public Future<Bundle> getAuthTokenByCredentials(Credentials credentials,
			YandexAccountManagerCallback<Bundle> callback, AmConfig config, Handler handler) {
		// The returned future is the submitted task itself, so callers can wait on it or rely on
		// the callback.
		CallbackFutureTask<Bundle> future = new CallbackFutureTask<Bundle>(callback, new CredentialsAuthTask(
				credentials, config));
		CommandExecutor.getInstance().submit(future);
		return future;
	}
	
	@Override
	public Future<Bundle> getPaymentToken(Credentials credentials,
			YandexAccountManagerCallback<Bundle> callback, AmConfig config) {
		return getPaymentToken(credentials, callback, config, null);
	}
	
	@Override
	public Future<Bundle> getPaymentToken(Credentials credentials,
			YandexAccountManagerCallback<Bundle> callback, AmConfig config, Handler handler) {
		// Same pattern as credential sign-in: the payment task runs on the shared executor and its
		// future is returned.
		CallbackFutureTask<Bundle> future = new CallbackFutureTask<Bundle>(callback, new PaymentTokenTask(
				config, credentials));
		CommandExecutor.getInstance().submit(future);
		return future;
	}
	
	@Override
	public Future<Bundle> authorizeByCookie(String login, String password, AmConfig config,
			YandexAccountManagerCallback<Bundle> callback) {
		CallbackFutureTask<Bundle> future = new CallbackFutureTask<Bundle>(callback, new CookieAuthTask(
				config, login, password));
		CommandExecutor.getInstance().submit(future);
		return future;
	}
	
	@Override
	public Future<Bundle> subscribeToService(Account account, int serviceTaskId, AmConfig config,
			YandexAccountManagerCallback<Bundle> callback) {
		CallbackFutureTask<Bundle> future = new CallbackFutureTask<Bundle>(callback, new SubscriptionTask(
				account, serviceTaskId, config));
		CommandExecutor.getInstance().submit(future);
		return future;
	}
	
	@Override
	public void setCurrentAccount(YandexAccount account) {
		accountStore.setCurrentAccount(account);
	}
	
	@Override
	public YandexAccount getCurrentAccount() {
		return accountStore.getCurrentAccount();
	}
	
	@Override
	public final LocalAccount findAccountEntry(String accountName) {
		// Same login lookup as getAccount, but it returns the raw LocalAccount from findAccounts
		// instead of a converted entry; null when nothing matches.
		List<LocalAccount> accounts = getMatchingAccounts(createSelector(accountName, null));
		return accounts.size() > 0 ? accounts.get(0) : null;
	}
	
	@Override
	public final AccountStore getAccountStore() {
		return accountStore;
	}
	
	@Override
	public void addOnYandexAccountsUpdateListener(OnYandexAccountsUpdateListener listener) {
		AccountSyncManager.getInstance().addListener(listener);
	}
	
	@Override
	public void removeOnYandexAccountsUpdateListener(OnYandexAccountsUpdateListener listener) {
		AccountSyncManager.getInstance().removeListener(listener);
	}
	
	@Override
	public final void notifyAccountsUpdated() {
		// Each listener gets its own list filtered by its own predicate; a null predicate gives
		// that listener the full listing.
		for (OnYandexAccountsUpdateListener listener : AccountSyncManager.getInstance().getListeners()) {
			listener.onYandexAccountsUpdated(getAccounts(listener.getAccountsPredicate()));
		}
	}
	
	@Override
	public Intent getSocialBindIntent(String accountName, String authenticationCode, AmConfig config) {
		// The bind intent goes to the same package with the same config and analytics extras as
		// add-account, plus the code and account name.
		Intent intent = createIntent("com.yandex.intent.BIND_SOCIAL_ACCOUNT", config);
		intent.putExtra("com.yandex.auth.EXTRA_AUTHENTICATION_CODE", authenticationCode);
		intent.putExtra("com.yandex.auth.EXTRA_ACCOUNT_NAME", accountName);
		return intent;
	}
	
	@Override
	public final Intent createAddExternalAccountIntent(AmConfig config, int externalService) {
		// Reuses the add-account action and adds the external service id; unlike
		// createAddAccountIntent it registers no current activity.
		Intent intent = createIntent("com.yandex.intent.ADD_ACCOUNT", config);
		intent.putExtra("com.yandex.auth.EXTRA_EXTERNAL_SERVICE_ID", externalService);
		return intent;
	}

	@Override
	public abstract String getAccountType(Account account);

	public abstract AmTypes.Affinity getAccountAffinity(Account account);
}
