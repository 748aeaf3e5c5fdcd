package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;
import com.yandex.auth.YandexAccountManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import ru.yandex.golem.activity.EventsListActivity;
import standin.StandIns;

public class LoginTest extends AppTest {

	private static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.equals(item.msg));
	}

	@Test
	public void passwordLoginStoresTokenReportsAnalyticsAndOpensEventsList() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			Activity next = AppHost.logIn("jdoe", "secret");

			assertTrue(next instanceof EventsListActivity);
			assertEquals("jdoe", GolemApplication.getPreferences().getUserLogin());
			assertEquals("jdoe", standIns.accounts.loginOfToken(GolemApplication.getPreferences().getUserToken()));
			assertEquals("jdoe", YandexAccountManager.from(next).getCurrentAccount().name);
			String deviceId = com.yandex.metrica.YandexMetricaInternal.getDeviceId(next);
			assertTrue(deviceId != null && deviceId.equals(standIns.accounts.deviceOf(GolemApplication.getPreferences().getUserToken())));
			assertTrue(logged("YandexMetrica", "event AM_Authentication end: Team"));
			assertTrue(logged("FlurryAgent", "start session " + GolemApplication.FLURRY_ID));
			// Stopping the activity by hand is what produces the end-session line, so the
			// assertion after it depends on this call.
			InstrumentationRegistry.getInstrumentation().callActivityOnStop(next);
			assertTrue(logged("FlurryAgent", "end session"));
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
