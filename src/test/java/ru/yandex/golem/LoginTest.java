package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;
import com.yandex.auth.YandexAccountManager;

import org.junit.Test;

import ru.yandex.golem.activity.EventsListActivity;
import standin.StandIns;

public class LoginTest extends AppTest {

	@Test
	public void passwordLoginStoresTokenAndOpensEventsList() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			Activity next = AppHost.logIn("jdoe", "secret");

			assertTrue(next instanceof EventsListActivity);
			assertEquals("jdoe", GolemApplication.getPreferences().getUserLogin());
			assertEquals("jdoe", standIns.accounts.loginOfToken(GolemApplication.getPreferences().getUserToken()));
			assertEquals("jdoe", YandexAccountManager.from(next).getCurrentAccount().name);
		}
	}

	@Test
	public void wrongPasswordStaysOnLoginWithServersError() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			Activity screen = AppHost.logIn("jdoe", "wrong");

			assertTrue(screen instanceof AuthenticatorActivity);
			assertEquals(screen.getString(R.string.login_incorrect_password),
					((TextView) screen.findViewById(R.id.am_credentials_password_error_message)).getText().toString());
			assertNull(GolemApplication.getPreferences().getUserToken());
		}
	}
}
