package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.yandex.auth.AccountsPredicate;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthenticationService;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.AccountsSelector;
import com.yandex.auth.Credentials;
import com.yandex.auth.OnYandexAccountsUpdateListener;
import com.yandex.auth.SystemEventHandler;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.auth.checkin.request.AccessTokenRequest;
import com.yandex.auth.core.AuthJsonRequest;
import com.yandex.auth.sync.database.AccountsDatabase;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import standin.StandIns;

/** The account library's jobs as the app starts and uses it. */
public class AccountLibraryTest extends AppTest {

	/** The account's token by the blocking call, made off the main thread as the library requires. */
	static String blockingToken(YandexAccountManagerContract manager, YandexAccount account) throws Exception {
		CompletableFuture<String> token = CompletableFuture.supplyAsync(() -> {
			try {
				return manager.blockingGetAuthToken(account, ConfigHolder.getConfig());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		AppHost.waitFor(token::isDone);
		return token.get();
	}

	@Test
	public void checkInADayAfterTheTokenReachesTheSignInServer() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AppHost.logIn("jdoe", "secret");
			SharedPreferences checkIn = AppHost.app().getSharedPreferences("check_in", Context.MODE_PRIVATE);
			AppHost.waitFor(() -> checkIn.contains("hash"));
			long first = checkIn.getLong("check_in_time", 0);
			// The day passes: on the wall clock that the check reads, and on the scheduler's clock.
			checkIn.edit().putLong("check_in_time", first - 86400001L).commit();

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24).plusMinutes(1));
			AppHost.waitFor(() -> checkIn.getLong("check_in_time", 0) > first);
			assertEquals("jdoe", checkIn.getString("account", null));
		}
	}

	/** A check-in reply whose type names no charset is read as UTF-8, whatever content encoding it names. */
	@Test
	public void checkInReplyWithAContentEncodingAndNoCharsetParses() throws Exception {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		headers.put("Content-Encoding", "identity");
		Method parse = AuthJsonRequest.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
		parse.setAccessible(true);
		Response<?> reply = (Response<?>) parse.invoke(new AccessTokenRequest("https://localhost/", "token", null, null),
				new NetworkResponse(200, "{}".getBytes("UTF-8"), headers, false));
		assertTrue(reply.isSuccess());
	}

	@Test
	public void accountChangesReachListenersAndInvalidatedTokensRenew() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AppHost.logIn("jdoe", "secret");
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			AtomicReference<List<YandexAccount>> told = new AtomicReference<>();
			OnYandexAccountsUpdateListener listener = new OnYandexAccountsUpdateListener() {
				@Override
				public AccountsPredicate getAccountsPredicate() {
					return new AccountsSelector();
				}

				@Override
				public void onYandexAccountsUpdated(List<YandexAccount> accounts) {
					told.set(accounts);
				}
			};
			manager.addOnYandexAccountsUpdateListener(listener);

			AppHost.app().sendBroadcast(new Intent("com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED"));
			AppHost.waitFor(() -> told.get() != null);
			assertEquals("jdoe", told.get().get(0).name);
			AccountsSelector byName = new AccountsSelector();
			byName.setAccountName("jdoe");
			assertEquals(1, manager.getAccounts(byName).size());
			byName.setAccountName("nobody");
			assertTrue(manager.getAccounts(byName).isEmpty());

			YandexAccount account = manager.getAccount("jdoe");
			String token = GolemApplication.getPreferences().getUserToken();
			manager.invalidateAuthToken(token);
			assertEquals("jdoe", standIns.accounts.loginOfToken(blockingToken(manager, account)));
		}
	}

	@Test
	public void tokenByCredentialsStoresTheAccountAndRefusesAWrongPassword() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			Future<Bundle> refused = manager.getAuthTokenByCredentials(new Credentials("jdoe").withPassword("wrong"), null, ConfigHolder.getConfig());
			AppHost.waitFor(refused::isDone);
			assertFalse(refused.get().containsKey(AccountManager.KEY_AUTHTOKEN));
			assertFalse(manager.hasAccount("jdoe"));

			Future<Bundle> granted = manager.getAuthTokenByCredentials(new Credentials("jdoe").withPassword("secret"), null, ConfigHolder.getConfig());
			AppHost.waitFor(granted::isDone);
			assertEquals("jdoe", standIns.accounts.loginOfToken(granted.get().getString(AccountManager.KEY_AUTHTOKEN)));
			assertTrue(manager.hasAccount("jdoe"));
		}
	}

	/** The system's binding to this app's authenticator. */
	static IAccountAuthenticator bindAuthenticator() {
		shadowOf(AppHost.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticationService.class, bind).create().get().onBind(bind));
	}

	/** What the authenticator answers the system. */
	static final class Answers extends IAccountAuthenticatorResponse.Stub {
		final List<Bundle> results = new java.util.concurrent.CopyOnWriteArrayList<>();

		@Override
		public void onResult(Bundle value) {
			results.add(value);
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			throw new AssertionError(errorMessage);
		}
	}

	@Test
	public void systemAddAccountThroughTheBoundAuthenticatorOpensTheLoginScreen() throws Exception {
		Answers answers = new Answers();
		bindAuthenticator().addAccount(answers, "com.yandex.passport", null, null, new Bundle());

		Intent login = answers.results.get(0).getParcelable(AccountManager.KEY_INTENT);
		assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void webSessionCookieSignsTheUserIn() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			Future<Bundle> signedIn = manager.authorizeByCookie(standIns.accounts.openSession("jdoe"), "provider.example",
					ConfigHolder.getConfig(), null);
			AppHost.waitFor(signedIn::isDone);
			assertEquals("jdoe", signedIn.get().getString(AccountManager.KEY_ACCOUNT_NAME));

			YandexAccount account = manager.getAccount("jdoe");
			assertEquals("jdoe", standIns.accounts.loginOfToken(blockingToken(manager, account)));
		}
	}

	/** Whether the library gets a token for jdoe's password now. */
	private static boolean signsIn(YandexAccountManagerContract manager) {
		Future<Bundle> result = manager.getAuthTokenByCredentials(new Credentials("jdoe").withPassword("secret"), null, ConfigHolder.getConfig());
		AppHost.waitFor(result::isDone);
		try {
			return result.get().containsKey(AccountManager.KEY_AUTHTOKEN);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The pin lists that the update server gives the app decide which keys the library's requests
	 * may meet; after a refusal the library asks for the lists again.
	 */
	@Test
	public void pinListsFromTheUpdateServerDecideWhichKeysTheLibraryTrusts() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			standIns.pins.setPins(java.util.Collections.singletonList("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU="),
					java.util.Collections.<String>emptyList());
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			AppHost.waitFor(() -> !signsIn(manager));

			standIns.pins.setPins(java.util.Collections.singletonList(standin.LocalHttps.keyPin()), java.util.Collections.<String>emptyList());
			AppHost.waitFor(() -> signsIn(manager));
		}
	}

	/** The library checks the app's manifest for what it needs as the app starts; nothing is missing. */
	@Test
	public void startVerifiesTheManifestWithoutErrors() throws Exception {
		Future<?> queued = com.yandex.auth.async.CommandExecutor.getInstance().submit(() -> { });
		AppHost.waitFor(queued::isDone);
		assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.type == android.util.Log.ERROR
				&& item.msg.startsWith("AM verification error")));
	}

	/**
	 * The system's part when an older owner of the account type is removed: it registers the
	 * authenticator that the manifest declares and tells of the package that is gone.
	 */
	static void makeThisAppTheSystemAuthenticator() {
		shadowOf(AccountManager.get(AppHost.app())).addAuthenticator(
				new AuthenticatorDescription("com.yandex.passport", AppHost.app().getPackageName(), 0, 0, 0, 0));
		// Robolectric registers manifest receivers without their data filters, so the host names
		// the receiver whose filter takes the package broadcast.
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.older"))
				.setComponent(new ComponentName(AppHost.app(), SystemEventHandler.class)));
	}

	/**
	 * A removal waits while the library keeps its own cache; once this app's authenticator is the
	 * system's (an older owner was removed) the cache is flushed and the account leaves.
	 */
	@Test
	public void removalTakesEffectWhenTheSystemAuthenticatorIsThisApp() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AppHost.logIn("jdoe", "secret");
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			AccountManagerFuture<Boolean> removal = manager.removeAccount(manager.getAccount("jdoe"), null, null);
			assertFalse(removal.isDone());

			makeThisAppTheSystemAuthenticator();
			AppHost.waitFor(removal::isDone);

			assertTrue(removal.getResult());
			assertFalse(manager.hasAccount("jdoe"));
		}
	}

	/** Another app's provider of an older library version has no affinity column; its accounts read as production ones. */
	@Test
	public void accountRowsWithoutAnAffinityReadAsProduction() {
		MatrixCursor older = new MatrixCursor(new String[] {"name", "xtoken"});
		older.addRow(new Object[] {"jdoe", "x-token"});
		assertEquals(AmTypes.Affinity.PROD, AccountsDatabase.parseCursor(older).get(0).getAffinity());
	}
}
