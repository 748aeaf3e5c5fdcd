package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.yandex.auth.AccountListActivity;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;
import com.yandex.auth.reg.RegistrationFragmentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.yandex.golem.activity.EventsListActivity;
import ru.yandex.golem.activity.LoginActivity;

import standin.StandIns;

/** The account library's registration, opened from the app's login screen. */
public class RegistrationTest extends AppTest {

	/** Types into a field and moves on, as a user does; the field's check runs when it loses focus. */
	static void type(View screen, int field, String text) {
		EditText input = screen.findViewById(field);
		// Focus is taken before the edit and cleared after it because the field's check runs when
		// focus is lost; the listener is also called directly, so the check does not depend on
		// clearFocus notifying it.
		input.requestFocus();
		input.setText(text);
		input.clearFocus();
		if (input.getOnFocusChangeListener() != null) {
			input.getOnFocusChangeListener().onFocusChange(input, false);
		}
	}

	/** Fills the account form's names, login and both password fields. */
	static void fillAccount(View screen, String first, String last, String login, String password, String retype) {
		type(screen, R.id.am_account_first_name, first);
		type(screen, R.id.am_account_last_name, last);
		type(screen, R.id.am_account_login, login);
		type(screen, R.id.am_account_password, password);
		type(screen, R.id.am_account_password_retype, retype);
	}

	/** Picks an entry of the list dialog that the screen shows under this tag. */
	static void pick(RegistrationFragmentsActivity reg, String tag, int position) {
		// Idling before the pick lets the dialog fragment attach and lay out its list; idling
		// after it lets the click's effects run before the test reads the form.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.widget.ListView list = reg.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(android.R.id.list);
		// The same number is passed as both the list position and the row id.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Types the code that the registration server texted to this phone on the confirmation screen
	 * and goes on; the registration screen then ends.
	 */
	static void confirmPhone(RegistrationFragmentsActivity reg, StandIns standIns, String phone) {
		AppHost.waitFor(() -> standIns.registration.confirmationCode(phone) != null
				&& reg.findViewById(R.id.am_phone_confirmation) != null);
		type(reg.getWindow().getDecorView(), R.id.am_phone_confirmation, standIns.registration.confirmationCode(phone));
		reg.findViewById(R.id.am_actionbar_button_next).performClick();
		AppHost.waitFor(reg::isFinishing);
	}

	/**
	 * From the app's start to the registration screen, as a user in touch mode gets there: the
	 * launcher, the account list, the login screen and its register button.
	 */
	static Activity[] openRegistration() {
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AccountListActivity accounts = AppHost.accountList(start);
		AuthenticatorActivity login = AppHost.next(accounts, AuthenticatorActivity.class);
		// Touch mode is set before the register click, so the registration screen starts the way a
		// touching user sees it, which changes how views take focus.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		login.findViewById(R.id.am_login_credentials_register_button).performClick();
		RegistrationFragmentsActivity reg = AppHost.next(login, RegistrationFragmentsActivity.class);
		// The registration screen counts as ready once it has saved the hint questions to its
		// registration_data preferences.
		AppHost.waitFor(() -> reg.getSharedPreferences("registration_data", 0).contains("registratinon.form.hint.questions"));
		return new Activity[] {start, accounts, login, reg};
	}

	@Test
	public void fullRegistrationFromTheLoginScreenEndsSignedIn() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			Activity[] chain = openRegistration();
			LoginActivity start = (LoginActivity) chain[0];
			AccountListActivity accounts = (AccountListActivity) chain[1];
			AuthenticatorActivity login = (AuthenticatorActivity) chain[2];
			RegistrationFragmentsActivity reg = (RegistrationFragmentsActivity) chain[3];
			View screen = reg.getWindow().getDecorView();
			fillAccount(screen, "Jane", "Roe", "jroe", "longsecret", "longsecret");
			// Switches the recovery type through its list dialog by picking entry 1, then opens
			// the question list and takes the first question.
			screen.findViewById(R.id.am_account_recovery_type_in_phone).performClick();
			pick(reg, "recovery_type", 1);
			screen.findViewById(R.id.am_account_recovery_question_id).performClick();
			pick(reg, "recovery_questions", 0);
			type(screen, R.id.am_account_recovery_question_answer, "Rex");
			AppHost.waitFor(() -> screen.findViewById(R.id.am_actionbar_button_next).isEnabled());
			screen.findViewById(R.id.am_actionbar_button_next).performClick();

			AppHost.waitFor(() -> reg.findViewById(R.id.am_captcha_view) != null
					&& ((android.widget.ImageView) reg.findViewById(R.id.am_captcha_view)).getDrawable() != null);
			type(reg.getWindow().getDecorView(), R.id.am_captcha_text, standIns.accounts.captchaAnswer("captcha-1"));
			View next = reg.findViewById(R.id.am_actionbar_button_next);
			AppHost.waitFor(next::isEnabled);
			next.performClick();
			AppHost.waitFor(reg::isFinishing);
			// Each screen's result is handed back in turn, from inner to outer: registration to
			// login, login to the account list, and the list to the app's start activity, which
			// then opens the events list.
			AppHost.returnResult(login, reg);
			AppHost.waitFor(login::isFinishing);
			AppHost.returnResult(accounts, login);
			AppHost.waitFor(accounts::isFinishing);
			AppHost.returnResult(start, accounts);
			AppHost.waitFor(start::isFinishing);
			AppHost.next(start, EventsListActivity.class);
			// The stored token must map to the newly registered login, which shows the app signed
			// in as the new account.
			assertEquals("jroe", standIns.accounts.loginOfToken(GolemApplication.getPreferences().getUserToken()));
		}
	}

	@Test
	public void takenLoginShortPasswordAndMismatchAreShownOnTheirFields() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			RegistrationFragmentsActivity reg = (RegistrationFragmentsActivity) openRegistration()[3];
			View screen = reg.getWindow().getDecorView();
			fillAccount(screen, "John", "Doe", "jdoe", "short", "other");

			// The taken-login and short-password errors are awaited together, because the test
			// waits for them to arrive; the mismatch error and the disabled next button are then
			// asserted directly.
			AppHost.waitFor(() -> reg.getString(R.string.reg_error_login_occupied)
					.contentEquals(((TextView) screen.findViewById(R.id.am_account_login_error)).getText())
					&& reg.getString(R.string.reg_error_password_too_short)
					.contentEquals(((TextView) screen.findViewById(R.id.am_account_password_error)).getText()));
			assertEquals(reg.getString(R.string.reg_error_password_retype_didnt_match),
					((TextView) screen.findViewById(R.id.am_account_password_retype_error)).getText().toString());
			assertEquals(false, screen.findViewById(R.id.am_actionbar_button_next).isEnabled());
		}
	}

	@Test
	public void phoneRecoveryConfirmsTheTextedCode() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			RegistrationFragmentsActivity reg = (RegistrationFragmentsActivity) openRegistration()[3];
			View screen = reg.getWindow().getDecorView();
			fillAccount(screen, "Jane", "Roe", "jroe", "longsecret", "longsecret");
			// Only the chosen recovery type's label shows.
			assertFalse(screen.findViewById(R.id.am_account_recovery_type_in_question).isShown());
			// The phone is typed with spaces, and confirmPhone then looks up the texted code under
			// the digits-only form.
			type(screen, R.id.am_account_recovery_phone, "+1 555 123 4567");
			AppHost.waitFor(() -> screen.findViewById(R.id.am_actionbar_button_next).isEnabled());
			screen.findViewById(R.id.am_actionbar_button_next).performClick();

			confirmPhone(reg, standIns, "+15551234567");
			assertEquals("jroe", shadowOf(reg).getResultIntent().getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME));
		}
	}

	@Test
	public void expiredSessionOffersARestartWithANewTrack() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			RegistrationFragmentsActivity reg = (RegistrationFragmentsActivity) openRegistration()[3];
			View screen = reg.getWindow().getDecorView();
			String track = reg.getSharedPreferences("registration_data", 0).getString("registration.form.track_id", null);
			standIns.registration.expireTracks();
			type(screen, R.id.am_account_first_name, "Jane");
			type(screen, R.id.am_account_last_name, "Roe");
			type(screen, R.id.am_account_login, "jroe");

			AppHost.waitFor(() -> reg.getSupportFragmentManager().findFragmentByTag("session_expired_dialog") != null);
			android.support.v4.app.DialogFragment restore = (android.support.v4.app.DialogFragment)
					reg.getSupportFragmentManager().findFragmentByTag("session_expired_dialog");
			restore.getDialog().findViewById(R.id.am_session_restore_button).performClick();
			// The wait ends only when a non-null track id differs from the one saved before the
			// expiry.
			AppHost.waitFor(() -> {
				String now = reg.getSharedPreferences("registration_data", 0).getString("registration.form.track_id", null);
				return now != null && !now.equals(track);
			});
			type(reg.getWindow().getDecorView(), R.id.am_account_login, "jroe");
			// After the restart the login is typed again, and the wait ends once the login field
			// reports itself selected.
			AppHost.waitFor(() -> ((TextView) reg.findViewById(R.id.am_account_login)).isSelected());
		}
	}
}
