package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.yandex.golem.activity.EventsListActivity;
import ru.yandex.golem.activity.SettingsActivity;
import ru.yandex.golem.fragment.SettingsFragment;
import standin.StandIns;

public class BackgroundJobsTest extends AppTest {

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarms go off: their broadcasts reach the app. */
	private static void fireAlarms() {
		// The loop iterates over a copy, since handling a fired alarm may change the scheduled
		// list.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(alarms().getScheduledAlarms())) {
			alarms().fireAlarm(alarm);
		}
	}

	private static String notificationText() {
		// String.valueOf turns a null ticker into the text "null", which never equals an expected
		// message.
		return lastNotification() == null ? null : String.valueOf(lastNotification().tickerText);
	}

	private static PreferenceFragment openSettings(EventsListActivity list) {
		// The settings fragment lives in the activity's content container.
		shadowOf(list).clickMenuItem(R.id.settings);
		SettingsActivity settings = AppHost.next(list, SettingsActivity.class);
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static Notification lastNotification() {
		NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		java.util.List<Notification> shown = shadowOf(manager).getAllNotifications();
		// Returns the last entry of the shadow's list, or null when nothing was posted.
		return shown.isEmpty() ? null : shown.get(shown.size() - 1);
	}

	@Test
	public void checkInOnLoginScheduleAndBootFollowTheSetting() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			AppHost.waitFor(() -> "check_in".equals(standIns.golem.checkInOf("jdoe")));

			PreferenceFragment fragment = openSettings(list);
			CheckBoxPreference check = (CheckBoxPreference) fragment.findPreference(list.getString(R.string.preferences_check_key));
			android.widget.ListView rows = (android.widget.ListView) fragment.getView().findViewById(android.R.id.list);
			// Idling first lets the preference list bind its rows before the checkbox's row is
			// searched for.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			for (int i = 0; i < rows.getCount(); i++) {
				// A row click goes through the preference's own click handling and change
				// listener, as a tap would, unlike calling setChecked.
				if (rows.getItemAtPosition(i) == check) rows.performItemClick(null, i, 0);
			}
			assertTrue(!check.isChecked());
			// Unchecking the setting must turn the server state to check_out.
			AppHost.waitFor(() -> "check_out".equals(standIns.golem.checkInOf("jdoe")));

			// The stored time of the last check-in request is reset before each trigger, so the
			// alarm and the boot start from the same stored state.
			GolemApplication.getPreferences().setLastCheckInRequestTime(0);
			fireAlarms();
			// Handling the fired alarms must leave a next alarm scheduled.
			AppHost.waitFor(() -> alarms().peekNextScheduledAlarm() != null);
			GolemApplication.getPreferences().setLastCheckInRequestTime(0);
			// The alarm list is emptied so that only an alarm scheduled in answer to the boot
			// broadcast can satisfy the wait below.
			alarms().getScheduledAlarms().clear();
			// setPackage limits the broadcast to this app's receivers.
			AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppHost.app().getPackageName()));
			AppHost.waitFor(() -> alarms().peekNextScheduledAlarm() != null);
		}
	}

	@Test
	public void pushRefreshesAndNotifiesUntilTheEventIsHandled() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			EventActionsTest.loadedRows(list, 2);
			// Renaming event 103's object on the server shows whether the push made the app fetch
			// again: the second row must then read web3.
			standIns.golem.event("/events/103/").getJSONObject("object").put("name", "web3");

			// The push arrives as the broadcast the push library's receiver handles, and its data
			// carries the message text and the event ids it concerns.
			AppHost.app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(AppHost.app().getPackageName())
					.putExtra("com.parse.Data", "{\"m\":\"db1 is down\",\"ids\":[101],\"timestamp\":\"1700000000\"}"));
			AppHost.waitFor(() -> "db1 is down".equals(notificationText()));
			AppHost.waitFor(() -> "web3 - ping".contentEquals(((android.widget.TextView) ((android.widget.ListView) list
					.findViewById(R.id.eventsListView)).getChildAt(1).findViewById(R.id.eventDescriptionTextView)).getText()));

			// Once event 101 has a downtime, the next alarm round must replace the notification
			// with the dismissed message quoting the original text.
			standIns.golem.event("/events/101/").put("has-downtime", true);
			fireAlarms();
			AppHost.waitFor(() -> list.getString(R.string.golem_message_problem_dismissed_notification, "db1 is down").equals(notificationText()));
		}
	}

	@Test
	public void settingsChangeHowThePushAlerts() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			// The duration and LED settings are changed before the push, so the notification built
			// for it must carry both.
			PreferenceFragment fragment = openSettings(list);
			((EditTextPreference) fragment.findPreference(SettingsFragment.NOTIFICATION_DURATION_VALUE)).setText("1");
			((CheckBoxPreference) fragment.findPreference(SettingsFragment.LED_BLINK_VALUE)).setChecked(true);

			AppHost.app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(AppHost.app().getPackageName())
					.putExtra("com.parse.Data", "{\"m\":\"db1 is down\",\"ids\":[101]}"));
			AppHost.waitFor(() -> lastNotification() != null);
			// Only the two flags under test are compared; any other flags are masked away.
			assertEquals(Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS,
					lastNotification().flags & (Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS));

			// After a minute of looper time the insistent flag must be gone while the lights stay
			// on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			assertEquals(Notification.FLAG_SHOW_LIGHTS,
					lastNotification().flags & (Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS));
		}
	}

	@Test
	public void accountRemovedFromDeviceWipesAppState() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			EventActionsTest.loadedRows(list, 2);

			// The account is deleted through the provider at this authority, and then the
			// accounts-changed broadcast is sent to the app.
			AppHost.app().getContentResolver().delete(Uri.parse("content://ru.yandex.golem.am/account"), null, null);
			AppHost.app().sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED").setPackage(AppHost.app().getPackageName()));
			// A null token shows the wipe has run, and the login and cached events are checked
			// only after it.
			AppHost.waitFor(() -> GolemApplication.getPreferences().getUserToken() == null);

			assertNull(GolemApplication.getPreferences().getUserLogin());
			assertEquals(0, AppHost.app().getContentResolver().query(Uri.parse("content://ru.yandex.golem/events"),
					null, null, null, null).getCount());
		}
	}
}
