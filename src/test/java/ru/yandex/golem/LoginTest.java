package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.golem.activity.EventsListActivity;
import ru.yandex.golem.activity.LoginActivity;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void passwordLoginStoresTokenAndOpensEventsList() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		try (StandIns standIns = AppHost.standIns()) {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			AuthenticatorActivity auth = AppHost.next(login, AuthenticatorActivity.class);
			((EditText) auth.findViewById(R.id.am_credentials_login_input)).setText("jdoe");
			((EditText) auth.findViewById(R.id.am_credentials_password_input)).setText("secret");
			auth.findViewById(R.id.am_credentials_login_button).performClick();
			AppHost.waitFor(auth::isFinishing);

			AppHost.returnResult(login, auth);
			AppHost.waitFor(login::isFinishing);

			assertEquals("jdoe", GolemApplication.getPreferences().getUserLogin());
			assertEquals("jdoe", standIns.accounts.loginOfToken(GolemApplication.getPreferences().getUserToken()));
			Activity list = AppHost.next(login, EventsListActivity.class);
		}
	}
}
