package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.Credentials;
import com.yandex.auth.ExternalServiceSelectActivity;
import com.yandex.auth.IRemoteAuthenticationService;
import com.yandex.auth.R;
import com.yandex.auth.SocialBindActivity;
import com.yandex.auth.WebViewActivity;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.payment.PaymentTokenGetter;
import com.yandex.auth.payment.PaymentTokenListener;
import com.yandex.auth.reg.RegistrationFragmentsActivity;
import com.yandex.auth.social.RemoteSocialAuthentication;
import com.yandex.auth.sync.AuthenticatorPackageFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandIns;

/**
 * The account library's jobs for other callers than this app: each caller hands in its own config,
 * built from the app's the way the app builds it, with what that caller sets.
 */
public class OtherCallersTest extends AppTest {

	/** A caller's activity that asks for payment tokens. */
	public static class PayingActivity extends FragmentActivity implements PaymentTokenListener {
		/**
		 * The list is filled from paymentTokenAcquired in call order, so the tests compare an
		 * earlier token with a later one by index; a cancel leaves the list unchanged.
		 */
		final List<String> tokens = new ArrayList<>();

		@Override
		public void paymentTokenAcquired(String token) {
			tokens.add(token);
		}

		@Override
		public void paymentTokenCancelled() {
		}
	}

	/**
	 * The app's config is regenerated before ConfigHolder is read, so the builder starts from what
	 * the app itself would build; each test then chains its own setters onto the builder.
	 */
	private static ConfigBuilder callerConfig() {
		new AMConfigGenerator(AppHost.app()).createConfig();
		return new ConfigBuilder(ConfigHolder.getConfig());
	}

	/**
	 * The wait goes through AppHost.waitFor, like the test's other waits, instead of blocking in
	 * get; once the future is done, get returns at once or throws ExecutionException for a failed
	 * task.
	 */
	private static Bundle await(Future<Bundle> result) throws Exception {
		AppHost.waitFor(result::isDone);
		return result.get();
	}

	@Test
	public void paymentTokenIsStoredAndReusedForTheLoginAlone() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AmConfig config = callerConfig().setPaymentClientId("pay-client").setPaymentClientSecret("pay-secret").build();
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			// With no password and no stored token, the library answers with error code 600
			// instead of a token; a wrong password gives a bundle with no token key.
			assertEquals(600, await(manager.getPaymentToken(new Credentials("jdoe"), null, config)).getInt(AccountManager.KEY_ERROR_CODE));
			assertFalse(await(manager.getPaymentToken(new Credentials("jdoe").withPassword("wrong"), null, config))
					.containsKey(AccountManager.KEY_AUTHTOKEN));

			String token = await(manager.getPaymentToken(new Credentials("jdoe").withPassword("secret"), null, config))
					.getString(AccountManager.KEY_AUTHTOKEN);
			assertTrue(token != null && standIns.accounts.loginOfXToken(token) != null);
			assertEquals(token, await(manager.getPaymentToken(new Credentials("jdoe"), null, config)).getString(AccountManager.KEY_AUTHTOKEN));
		}
	}

	@Test
	public void paymentDialogAsksForThePasswordOnceAndTheNextCallDoesNotAsk() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AmConfig config = callerConfig().setPaymentClientId("pay-client").setPaymentClientSecret("pay-secret").build();
			// The getter's dialog is looked up on the caller's support fragment manager below,
			// which is why the caller is a FragmentActivity.
			PayingActivity caller = Robolectric.buildActivity(PayingActivity.class).setup().get();
			PaymentTokenGetter getter = new PaymentTokenGetter(caller, config);
			getter.getOrRenewToken(caller, "jdoe", null);
			// getFragments may be null before any fragment is added, so the wait checks for null
			// before checking emptiness; the dialog is then taken as the first fragment.
			AppHost.waitFor(() -> caller.getSupportFragmentManager().getFragments() != null
					&& !caller.getSupportFragmentManager().getFragments().isEmpty());
			android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) caller.getSupportFragmentManager().getFragments().get(0);
			android.view.View form = dialog.getDialog().getWindow().getDecorView();
			EditText password = form.findViewById(R.id.am_payment_token_password);
			TextView error = form.findViewById(R.id.am_payment_token_password_error);

			// The get-token button starts disabled while the password is empty. A wrong password
			// only fills the error text and passes no token to the listener.
			assertFalse(form.findViewById(R.id.am_payment_token_get_token).isEnabled());
			password.setText("wrong");
			form.findViewById(R.id.am_payment_token_get_token).performClick();
			AppHost.waitFor(() -> error.length() > 0);
			assertTrue(caller.tokens.isEmpty());

			password.setText("secret");
			form.findViewById(R.id.am_payment_token_get_token).performClick();
			AppHost.waitFor(() -> !caller.tokens.isEmpty());
			assertEquals("jdoe", standIns.accounts.loginOfXToken(caller.tokens.get(0)));

			// The size is checked with no wait in between, so the second call must answer at once
			// from the stored token, without a dialog.
			getter.getOrRenewToken(caller, "jdoe", null);
			assertEquals(2, caller.tokens.size());
			assertEquals(caller.tokens.get(0), caller.tokens.get(1));
		}
	}

	@Test
	public void externalMailSignInStoresTheMailboxAccount() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			standIns.accounts.add("jane@mail.example", "mailpass");
			AmConfig config = callerConfig().setAuthMode(2 | 8 | 32).build();
			Intent open = new Intent().setClassName(AppHost.app(), ExternalServiceSelectActivity.class.getName());
			// The config travels inside the intent, so ExternalServiceSelectActivity works with
			// this caller's settings rather than the app's.
			ConfigBuilder.putToIntent(config, open);
			ExternalServiceSelectActivity services = Robolectric.buildActivity(ExternalServiceSelectActivity.class, open).setup().get();
			ListView list = services.findViewById(R.id.amListView);
			// The test relies on the list order, in which the entry at position 1 opens the login
			// screen for the mailbox.
			list.performItemClick(list.getChildAt(1), 1, 1);
			AuthenticatorActivity login = AppHost.next(services, AuthenticatorActivity.class);

			((EditText) login.findViewById(R.id.am_credentials_login_input)).setText("jane@mail.example");
			((EditText) login.findViewById(R.id.am_credentials_password_input)).setText("wrong");
			login.findViewById(R.id.am_credentials_login_button).performClick();
			TextView error = login.findViewById(R.id.am_credentials_password_error_message);
			AppHost.waitFor(() -> error.length() > 0);
			assertEquals(login.getString(R.string.login_incorrect_password), error.getText().toString());

			((EditText) login.findViewById(R.id.am_credentials_password_input)).setText("mailpass");
			login.findViewById(R.id.am_credentials_login_button).performClick();
			// The login screen finishes on success, and its result is handed back to the service
			// list by hand, which then finishes with RESULT_OK. The stored account's type shows
			// that it was kept as an external mail account.
			AppHost.waitFor(login::isFinishing);
			AppHost.returnResult(services, login);
			assertTrue(services.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(services).getResultCode());
			assertEquals("external_mail", YandexAccountManager.from(AppHost.app()).getAccount("jane@mail.example").getAccountType());
		}
	}

	/** The caller's add-account screen, started from its own activity with its config. */
	private static AuthenticatorActivity addAccount(Activity caller, AmConfig config) {
		// AppHost.next takes the AuthenticatorActivity that this call started from the caller.
		YandexAccountManager.from(AppHost.app()).addAccountFromActivity(caller, 1, config);
		return AppHost.next(caller, AuthenticatorActivity.class);
	}

	@Test
	public void phoneOnlyRegistrationStoresThePhoneAccount() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			// With this auth mode, the add-account screen goes on to registration without any
			// click, so the next screen is read from auth at once.
			AuthenticatorActivity auth = addAccount(caller, callerConfig().setAuthMode(16).build());
			RegistrationFragmentsActivity reg = AppHost.next(auth, RegistrationFragmentsActivity.class);
			AppHost.waitFor(() -> reg.findViewById(R.id.am_phonish_phone) != null);
			// The phone is typed with spaces and confirmed under its digits-only form; for
			// example, "+1 555 765 4321" is looked up as "+15557654321".
			RegistrationTest.type(reg.getWindow().getDecorView(), R.id.am_phonish_phone, "+1 555 765 4321");
			reg.findViewById(R.id.am_actionbar_button_next).performClick();

			RegistrationTest.confirmPhone(reg, standIns, "+15557654321");
			// The registration result goes back to the add-account screen, which then finishes
			// with the new account's name in its result intent.
			AppHost.returnResult(auth, reg);
			AppHost.waitFor(auth::isFinishing);
			assertEquals("+15557654321", shadowOf(auth).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			assertEquals("phone", YandexAccountManager.from(AppHost.app()).getAccount("+15557654321").getAccountType());
		}
	}

	@Test
	public void accountLinkCompletesTheRetailAccountAndSignsIn() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			String retailToken = standIns.registration.issueRetailToken("shop.customer");
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			AuthenticatorActivity auth = addAccount(caller, callerConfig().setRetailToken(retailToken).build());
			auth.findViewById(R.id.am_login_credentials_register_button).performClick();
			RegistrationFragmentsActivity reg = AppHost.next(auth, RegistrationFragmentsActivity.class);
			// The form fills in asynchronously, so the wait checks both that the retail login view
			// exists and that it already shows the token's login.
			AppHost.waitFor(() -> reg.findViewById(R.id.am_retail_login) != null
					&& "shop.customer".equals(((TextView) reg.findViewById(R.id.am_retail_login)).getText().toString()));
			android.view.View form = reg.getWindow().getDecorView();
			RegistrationTest.type(form, R.id.am_retail_password, "longsecret");
			RegistrationTest.type(form, R.id.am_retail_password_retype, "longsecret");
			RegistrationTest.type(form, R.id.am_retail_recovery_phone, "+1 555 222 3333");
			AppHost.waitFor(() -> reg.findViewById(R.id.am_actionbar_button_next).isEnabled());
			// The password field, raised when it took focus, keeps its place above the next fields.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// Idling the main looper first lets any pending layout run, so getTop reads the final
			// positions; a smaller top means the view sits higher on the screen.
			assertTrue(form.findViewById(R.id.am_retail_password).getTop() < form.findViewById(R.id.am_retail_password_retype).getTop());
			reg.findViewById(R.id.am_actionbar_button_next).performClick();

			RegistrationTest.confirmPhone(reg, standIns, "+15552223333");
			AppHost.returnResult(auth, reg);
			AppHost.waitFor(auth::isFinishing);
			assertEquals("shop.customer", shadowOf(auth).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			assertTrue(standIns.accounts.checkPassword("shop.customer", "longsecret"));
		}
	}

	@Test
	public void subscriptionWithTheSystemsTokenReachesTheServerAndARevokedOneIsRefused() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AppHost.logIn("jdoe", "secret");
			// The system account manager lists the logged-in account only after the app becomes
			// the system authenticator, and the wait allows the account to arrive asynchronously.
			AccountLibraryTest.makeThisAppTheSystemAuthenticator();
			AccountManager system = AccountManager.get(AppHost.app());
			AppHost.waitFor(() -> system.getAccounts().length == 1);
			Account account = system.getAccounts()[0];
			AmConfig config = callerConfig().build();

			// The system's part: it asks the bound authenticator for the token type that the library
			// asks it for, and keeps the answer in its cache.
			String type = Authenticator.getAccountIdentifier(account, config);
			AccountLibraryTest.Answers answers = new AccountLibraryTest.Answers();
			IAccountAuthenticator authenticator = AccountLibraryTest.bindAuthenticator();
			// getAuthToken is a binder call that answers through the Answers response, so it runs
			// off the test thread while the test waits for the first answer. A RemoteException is
			// rethrown unchecked because the lambda cannot throw a checked exception.
			CompletableFuture.runAsync(() -> {
				try {
					authenticator.getAuthToken(answers, account, type, Authenticator.getAccountBundle(account, config));
				} catch (android.os.RemoteException e) {
					throw new IllegalStateException(e);
				}
			});
			AppHost.waitFor(() -> !answers.results.isEmpty());
			// Caching the answer in the system account manager under the same type is what the
			// library's subscribe call reads.
			system.setAuthToken(account, type, answers.results.get(0).getString(AccountManager.KEY_AUTHTOKEN));

			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			assertEquals("ok", await(manager.subscribeToService(account, 42, config, null)).getString(AccountManager.KEY_ERROR_MESSAGE));
			assertTrue(standIns.registration.isSubscribed("jdoe", 42));
			standIns.accounts.expire("jdoe");
			assertEquals("blackbox failed", await(manager.subscribeToService(account, 43, config, null)).getString(AccountManager.KEY_ERROR_MESSAGE));
		}
	}

	/** The label that the bound authenticator gives the system for a token type another app asks for. */
	private static String label(IAccountAuthenticator authenticator, String type) {
		// Uses the same pattern as the system's getAuthToken call: the binder call runs on another
		// thread, and the label is read from the first answer.
		AccountLibraryTest.Answers answers = new AccountLibraryTest.Answers();
		CompletableFuture.runAsync(() -> {
			try {
				authenticator.getAuthTokenLabel(answers, type);
			} catch (android.os.RemoteException e) {
				throw new IllegalStateException(e);
			}
		});
		AppHost.waitFor(() -> !answers.results.isEmpty());
		return answers.results.get(0).getString(AccountManager.KEY_AUTH_TOKEN_LABEL);
	}

	@Test
	public void scopeLabelComesFromTheClientsHostOrFallsBack() throws Exception {
		try (standin.ScopeLabelServer clients = new standin.ScopeLabelServer(java.util.Collections.singletonMap(
				"reader/app+1", java.util.Arrays.asList("Read your mail", "See your name")))) {
			IAccountAuthenticator authenticator = AccountLibraryTest.bindAuthenticator();
			// A known type on the label host gives its descriptions joined by a blank line. An
			// unknown type on that host gives the load-error string, and a type that is not such
			// JSON gives the plain token label.
			assertEquals("Read your mail\n\nSee your name",
					label(authenticator, "{\"host\":\"" + clients.host() + "\",\"type\":\"reader/app+1\"}"));
			assertEquals(AppHost.app().getString(R.string.error_load_scope_description),
					label(authenticator, "{\"host\":\"" + clients.host() + "\",\"type\":\"unknown\"}"));
			assertEquals(AppHost.app().getString(R.string.auth_token_label), label(authenticator, "plain-type"));
		}
	}

	/**
	 * The broker page's part, which Robolectric's web view does not load: after the user signs in
	 * with the provider, it sets the session cookie and returns to the return path that the page
	 * was opened with. Android's WebView constructor allows CookieSyncManager, as this does.
	 */
	static void brokerReturns(WebViewActivity page, String session, String status) {
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webviewPlaceholder)).getChildAt(0);
		CookieSyncManager.createInstance(page);
		if (session != null) {
			// With a null session, as when the cookie was already set earlier, only the return to
			// the page is played.
			brokerSetsSession(page, session);
		}
		// Starting a page at the return path with a status query plays the broker's redirect back;
		// the bind test shows that "ok" ends in RESULT_OK and "error" ends in RESULT_CANCELED.
		shadowOf(web).getWebViewClient().onPageStarted(web, retpath(web) + "?status=" + status, null);
	}

	/** The broker's pages set the session cookie for the return path once the user has signed in with the provider. */
	private static void brokerSetsSession(WebViewActivity page, String session) {
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webviewPlaceholder)).getChildAt(0);
		// The cookie is set for the return path itself, the same URL that brokerReturns later
		// starts.
		CookieManager.getInstance().setCookie(retpath(web), "Session_id=" + session);
	}

	private static String retpath(WebView web) {
		// The return path is read from the retpath query parameter of the last URL loaded into the
		// web view; getQueryParameter gives null when that parameter is absent.
		return Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("retpath");
	}

	/** A caller opens the library's add-account screen with social login on; the providers' buttons have loaded. */
	private static AuthenticatorActivity socialLoginScreen() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		AuthenticatorActivity auth = addAccount(caller, callerConfig().setAuthMode(2 | 4 | 8).build());
		ViewGroup buttons = auth.findViewById(R.id.login_prov_buttons);
		// The wait ends only when the first row of provider buttons holds three buttons, so the
		// clicks that follow find the provider at index zero.
		AppHost.waitFor(() -> buttons.getChildCount() > 0 && ((ViewGroup) buttons.getChildAt(0)).getChildCount() == 3);
		return auth;
	}

	/** The screen turns after the broker has set its session cookie and before it returns. */
	@Test
	public void socialLoginKeepsTheBrokersSessionWhenTheScreenTurns() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AuthenticatorActivity auth = socialLoginScreen();
			((ViewGroup) ((ViewGroup) auth.findViewById(R.id.login_prov_buttons)).getChildAt(0)).getChildAt(0).performClick();
			// getNextStartedActivity takes the broker page's intent off the queue, so the page is
			// built by hand with a controller that can replay a configuration change.
			Intent opened = shadowOf(auth).getNextStartedActivity();
			org.robolectric.android.controller.ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, opened).setup();
			brokerSetsSession(page.get(), standIns.accounts.openSession("jdoe", "vk"));

			// Switching to landscape and calling configurationChange recreates the page, and the
			// session cookie set before the turn must still carry the sign-in through.
			org.robolectric.RuntimeEnvironment.setQualifiers("+land");
			page.configurationChange();
			brokerReturns(page.get(), null, "ok");
			AppHost.waitFor(page.get()::isFinishing);
			// The result is handed back with the exact intent that was started, because the page
			// came from a controller and not from AppHost.next.
			shadowOf(auth).receiveResult(opened, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
			AppHost.waitFor(auth::isFinishing);
			assertEquals("jdoe@vk.com", shadowOf(auth).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		}
	}

	@Test
	public void socialLoginThroughTheBrokerStoresTheAccountAndTheCallerGetsItsToken() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AuthenticatorActivity auth = socialLoginScreen();
			ViewGroup buttons = auth.findViewById(R.id.login_prov_buttons);
			// The first provider button is the vk one, as shown by its content description and by
			// the provider parameter of the page it opens.
			assertEquals("Log in with VKontakte", ((ViewGroup) buttons.getChildAt(0)).getChildAt(0).getContentDescription());
			((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
			WebViewActivity page = AppHost.next(auth, WebViewActivity.class);
			WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webviewPlaceholder)).getChildAt(0);
			assertEquals("vk", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("provider"));

			brokerReturns(page, standIns.accounts.openSession("jdoe", "vk"), "ok");
			AppHost.waitFor(page::isFinishing);
			AppHost.returnResult(auth, page);
			AppHost.waitFor(auth::isFinishing);
			String name = shadowOf(auth).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			assertEquals("jdoe@vk.com", name);
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			assertEquals("jdoe", standIns.accounts.loginOfToken(AccountLibraryTest.blockingToken(manager, manager.getAccount(name))));
		}
	}

	@Test
	public void socialBindOpensTheBrokerWithTheAccountsTokenAndTheBrokersReturnDecides() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AppHost.logIn("jdoe", "secret");
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			AmConfig config = callerConfig().build();
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			// An account name the library does not hold makes the bind screen finish at once,
			// canceled, with the status account_not_found.
			caller.startActivityForResult(manager.getSocialBindIntent("nobody", "vk", config), 1);
			SocialBindActivity unknown = AppHost.next(caller, SocialBindActivity.class);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
			assertEquals("account_not_found", shadowOf(unknown).getResultIntent().getStringExtra("status"));

			for (String status : new String[] {"ok", "error"}) {
				caller.startActivityForResult(manager.getSocialBindIntent("jdoe", "vk", config), 2);
				SocialBindActivity bind = AppHost.next(caller, SocialBindActivity.class);
				WebViewActivity page = AppHost.next(bind, WebViewActivity.class);
				WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webviewPlaceholder)).getChildAt(0);
				assertEquals("jdoe", standIns.accounts.loginOfXToken(Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("yandex_token")));
				brokerReturns(page, null, status);
				AppHost.waitFor(page::isFinishing);
				AppHost.returnResult(bind, page);
				assertTrue(bind.isFinishing());
				// Only the broker's status differs between the two rounds, and it alone decides
				// the result: "ok" gives RESULT_OK and "error" gives RESULT_CANCELED.
				assertEquals(status.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(bind).getResultCode());
			}
		}
	}

	/** Another app's social SDK, as it answers the library's remote requests. */
	static final class SocialSdk extends RemoteSocialAuthentication.Stub {
		/**
		 * A copy-on-write list, so the test thread can read calls that the library makes through
		 * the binder from other threads.
		 */
		final List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();

		@Override
		public boolean canAuthenticate(String socialCode) {
			// Only the "vk" code is claimed, so this SDK declines every other provider.
			return "vk".equals(socialCode);
		}

		@Override
		public void authenticate(String socialCode) {
			asked.add(socialCode);
		}
	}

	/**
	 * The SDK registers with the library's remote binder, once the library's start-up work is done.
	 * It finds the service through the library's lookup, as the other app's copy does; the host
	 * creates the service that the found intent names and hands over its binder.
	 */
	private static IRemoteAuthenticationService register(SocialSdk sdk) throws Exception {
		// An empty task is queued behind whatever the library's executor already holds, and
		// waiting for it serves as the wait for the start-up work.
		Future<?> queued = com.yandex.auth.async.CommandExecutor.getInstance().submit(() -> { });
		AppHost.waitFor(queued::isDone);
		Intent bind = new AuthenticatorPackageFinder(AppHost.app()).createServiceIntent(AppHost.app(), "com.yandex.accounts.RemoteAuthenticationService");
		// The service class is whatever class the found intent names; asSubclass throws
		// ClassCastException if that class is not a Service.
		Class<? extends Service> named = Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class);
		IRemoteAuthenticationService service = IRemoteAuthenticationService.Stub.asInterface(
				Robolectric.buildService(named, bind).create().get().onBind(bind));
		// The SDK registers under the same package that the caller's config names. Idling the main
		// looper lets the registration take effect before the test goes on.
		service.setSocialCallback("com.example.caller", sdk);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return service;
	}

	/** The web view's part for a page that the library posts: it loads it and follows the broker's redirect. */
	private static void webViewFollowsTheBroker(WebViewActivity page) throws Exception {
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webviewPlaceholder)).getChildAt(0);
		// Because the library posts this page, the test sends the request itself: a POST carrying
		// the body that the posting shadow captured, with redirects off so that the broker's
		// Location header can be read.
		javax.net.ssl.HttpsURLConnection load = (javax.net.ssl.HttpsURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		load.setInstanceFollowRedirects(false);
		load.setRequestMethod("POST");
		byte[] body = ((ShadowPostingWebView) org.robolectric.shadow.api.Shadow.extract(web)).postData;
		if (body != null) {
			load.setDoOutput(true);
			load.getOutputStream().write(body);
		}
		// Handing the redirect target to the web view client plays the broker's return, as
		// brokerReturns does for pages opened with a plain load.
		shadowOf(web).getWebViewClient().onPageStarted(web, load.getHeaderField("Location"), null);
	}

	/**
	 * The SDK answers with its provider token; the screen opens the broker's confirmation page,
	 * which the web view loads and follows, and the page's result goes back to the screen.
	 */
	private static void sdkSignsInAndTheBrokerConfirms(IRemoteAuthenticationService library, Activity screen) throws Exception {
		// The SDK's provider token goes to the library under the registered package. The screen
		// then starts the broker page, which the wait detects with peek so that the intent stays
		// queued for AppHost.next.
		library.startSession("com.example.caller", "vk-token-1");
		AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		WebViewActivity page = AppHost.next(screen, WebViewActivity.class);
		webViewFollowsTheBroker(page);
		AppHost.waitFor(page::isFinishing);
		AppHost.returnResult(screen, page);
	}

	@Test
	public void remoteAppBindsItsProviderTokenAndThenSignsInWithIt() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AppHost.logIn("jdoe", "secret");
			YandexAccountManagerContract manager = YandexAccountManager.from(AppHost.app());
			// The caller's config names its own package, under which its SDK registers.
			AmConfig config = callerConfig().setAuthMode(2 | 4 | 8).setPackageName(new android.content.ContextWrapper(AppHost.app()) {
				@Override
				public String getPackageName() {
					return "com.example.caller";
				}
			}).build();
			SocialSdk sdk = new SocialSdk();
			IRemoteAuthenticationService library = register(sdk);
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			caller.startActivityForResult(manager.getSocialBindIntent("jdoe", "vk", config), 1);
			SocialBindActivity bind = AppHost.next(caller, SocialBindActivity.class);
			// Opening the bind screen must ask the registered SDK to authenticate exactly once,
			// with the vk code.
			assertEquals(java.util.Collections.singletonList("vk"), sdk.asked);
			sdkSignsInAndTheBrokerConfirms(library, bind);
			assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

			AuthenticatorActivity auth = addAccount(caller, config);
			ViewGroup buttons = auth.findViewById(R.id.login_prov_buttons);
			AppHost.waitFor(() -> buttons.getChildCount() > 0);
			// The same SDK registers again under the same package before the provider button is
			// clicked; the service this returns goes unused, and the first one is kept.
			register(sdk);
			((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
			sdkSignsInAndTheBrokerConfirms(library, auth);
			AppHost.waitFor(auth::isFinishing);
			assertEquals("jdoe@vk.com", shadowOf(auth).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

			// The broker no longer knows the account's x-token: it refuses the bind.
			standIns.accounts.expire("jdoe");
			// Request code 3 keeps this bind apart from the earlier ones; the same SDK and broker
			// steps now end with RESULT_CANCELED.
			caller.startActivityForResult(manager.getSocialBindIntent("jdoe", "vk", config), 3);
			SocialBindActivity refused = AppHost.next(caller, SocialBindActivity.class);
			sdkSignsInAndTheBrokerConfirms(library, refused);
			assertTrue(refused.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		}
	}
}
