/*
 * Drives the account library's sign-in screens under Robolectric, starting from the app's
 * LoginActivity. Each test opens AppHost.standIns() in try-with-resources, so it is closed even
 * when an assertion fails, and sets the account behaviour through its accounts member before any
 * screen is built. Screens are followed with AppHost.next and results are passed back by hand with
 * AppHost.returnResult. AppHost.waitFor blocks on conditions that the library's asynchronous work
 * sets later.
 */
package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yandex.auth.AccountListActivity;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.R;
import com.yandex.auth.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.yandex.golem.activity.EventsListActivity;
import ru.yandex.golem.activity.LoginActivity;
import standin.StandIns;

/** The account library's sign-in screens as the app's login reaches them. */
public class SignInFlowsTest extends AppTest {

	/** The library's login screen, as the app's start reaches it when no account is stored. */
	static AuthenticatorActivity credentialsScreen() {
		// setup() runs the activity through resume, so its launch work has happened before the
		// account list is looked up.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return AppHost.next(AppHost.accountList(login), AuthenticatorActivity.class);
	}

	@Test
	public void captchaDemandShowsThePictureAndTheAnswerLogsIn() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			// This is set before any screen exists, so the first password sign-in for jdoe meets a
			// captcha demand.
			standIns.accounts.requireCaptcha("jdoe");
			AuthenticatorActivity screen = credentialsScreen();
			((EditText) screen.findViewById(R.id.am_credentials_login_input)).setText("jdoe");
			assertTrue(!screen.findViewById(R.id.am_credentials_login_button).isEnabled());
			((EditText) screen.findViewById(R.id.am_credentials_password_input)).setText("secret");
			screen.findViewById(R.id.am_credentials_login_button).performClick();
			// Sign-in runs asynchronously; the captcha field turning visible shows that the demand
			// has come back.
			AppHost.waitFor(() -> screen.findViewById(R.id.am_credentials_captcha_input).getVisibility() == View.VISIBLE);

			((EditText) screen.findViewById(R.id.am_credentials_password_input)).setText("secret");
			((EditText) screen.findViewById(R.id.am_credentials_captcha_input)).setText(standIns.accounts.captchaAnswer("captcha-1"));
			// The second attempt sends the password together with the answer that the accounts
			// member gives for the picture keyed captcha-1.
			screen.findViewById(R.id.am_credentials_login_button).performClick();
			AppHost.waitFor(screen::isFinishing);
			assertEquals("jdoe", shadowOf(screen).getResultIntent().getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME));
		}
	}

	@Test
	public void afterLogoutTheAccountListOffersTheStoredAccount() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			// Logout asks for confirmation first; pressing the dialog's positive button confirms
			// it.
			shadowOf(list).clickMenuItem(ru.yandex.golem.R.id.logout);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.waitFor(list::isFinishing);

			LoginActivity login = AppHost.next(list, LoginActivity.class);
			AccountListActivity accounts = AppHost.next(login, AccountListActivity.class);
			ListView rows = accounts.findViewById(R.id.am_account_list_list);
			// Rows fill asynchronously; a single row shows that logout kept jdoe's account stored.
			AppHost.waitFor(() -> rows.getChildCount() == 1);
			assertEquals("jdoe", ((TextView) rows.getChildAt(0)).getText().toString());

			// Picking the row signs in without a password; the token in the result must belong to
			// jdoe.
			rows.performItemClick(rows.getChildAt(0), 0, 0);
			AppHost.waitFor(accounts::isFinishing);
			assertEquals("jdoe", standIns.accounts.loginOfToken(
					shadowOf(accounts).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN)));
			// The list's result is handed to login before the waits below, which expect login to
			// act on it.
			AppHost.returnResult(login, accounts);
			AppHost.waitFor(login::isFinishing);
			AppHost.next(login, EventsListActivity.class);
			assertEquals("jdoe", YandexAccountManager.from(login).getCurrentAccount().name);
		}
	}

	@Test
	public void refusedTokenSendsBackToLoginWhichAsksForThePasswordAgain() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			// Rows are waited for before the token expires, so the first load succeeds and only
			// the pull-down refresh meets the refused token.
			ListView rows = EventActionsTest.loadedRows(list, 2);
			standIns.accounts.expire("jdoe");
			// The refused refresh finishes the events list and sends the user back to
			// LoginActivity.
			EventsListTest.pullDown(rows);
			AppHost.waitFor(list::isFinishing);

			LoginActivity login = AppHost.next(list, LoginActivity.class);
			// Login asks for the credentials screen asynchronously, so AppHost.next is called only
			// once a started activity is queued.
			AppHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			AuthenticatorActivity relogin = AppHost.next(login, AuthenticatorActivity.class);
			// The login field comes filled with jdoe, so only the password is typed.
			assertEquals("jdoe", ((EditText) relogin.findViewById(R.id.am_credentials_login_input)).getText().toString());
			((EditText) relogin.findViewById(R.id.am_credentials_password_input)).setText("secret");
			relogin.findViewById(R.id.am_credentials_login_button).performClick();
			AppHost.waitFor(relogin::isFinishing);
			AppHost.returnResult(login, relogin);
			AppHost.waitFor(login::isFinishing);
			AppHost.next(login, EventsListActivity.class);
			// The token saved in the app's preferences must map back to jdoe.
			assertEquals("jdoe", standIns.accounts.loginOfToken(GolemApplication.getPreferences().getUserToken()));
		}
	}

	@Test
	public void tenTapsOnTheLogoCopyTheDebugReport() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			AuthenticatorActivity screen = credentialsScreen();
			for (int tap = 0; tap < 10; tap++) {
				screen.findViewById(R.id.am_logo).performClick();
			}
			AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
			// The report's first two lines are fixed text followed by the package name.
			assertTrue(shadowOf(report).getMessage().toString().startsWith("Release application\nru.yandex.golem\n"));

			report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) screen.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
			// Copying may happen after the click returns, so the clipboard is polled.
			AppHost.waitFor(clipboard::hasPrimaryClip);
			// JSONObject throws if the clip is not a JSON object, which fails the test.
			org.json.JSONObject json = new org.json.JSONObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
			assertTrue(json.has("AccountManager"));
		}
	}

	@Test
	public void restoreOpensThePasswordPageAndSkipLeavesTheApp() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			// The chain is built by hand rather than through credentialsScreen, because the
			// account list is needed later to carry results back.
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			AccountListActivity accounts = AppHost.accountList(login);
			AuthenticatorActivity screen = AppHost.next(accounts, AuthenticatorActivity.class);
			screen.findViewById(R.id.am_login_credentials_restore_button).performClick();
			WebViewActivity page = AppHost.next(screen, WebViewActivity.class);
			WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webviewPlaceholder)).getChildAt(0);
			assertEquals(screen.getString(R.string.login_remember_password_url), shadowOf(web).getLastLoadedUrl());

			screen.findViewById(R.id.am_login_credentials_skip_button).performClick();
			// Results are passed back by hand: first from the credentials screen to the list, then
			// from the list to login.
			AppHost.returnResult(accounts, screen);
			AppHost.waitFor(accounts::isFinishing);
			AppHost.returnResult(login, accounts);
			// Skipping ends the flow: login finishes without any further wait.
			assertTrue(login.isFinishing());
		}
	}
}
