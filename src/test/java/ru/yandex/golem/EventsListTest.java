package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.yandex.golem.activity.EventsListActivity;
import ru.yandex.golem.activity.LoginActivity;
import standin.StandIns;

public class EventsListTest extends AppTest {

	private static String rowText(ListView rows, int row) {
		return ((TextView) rows.getChildAt(row).findViewById(R.id.eventDescriptionTextView)).getText().toString();
	}

	private static ListView loadedRows(EventsListActivity list, int count) {
		ListView rows = list.findViewById(R.id.eventsListView);
		// Exact equality of adapter items and laid-out rows also catches a list that shrank, as
		// after a filter.
		AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count && rows.getChildCount() == count);
		return rows;
	}

	/**
	 * A synthetic drag from y 10 to y 400 over 200 ms, which the list must take as a pull to
	 * refresh.
	 */
	static void pullDown(ListView rows) {
		long now = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void serverEventsAreShownAndSelectionShowsButtons() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			ListView rows = loadedRows(list, 2);

			assertEquals("db1 - ping", rowText(rows, 0));
			assertEquals("web2 - ping", rowText(rows, 1));
			((CheckBox) rows.getChildAt(1).findViewById(R.id.listviewItemCheckBox)).setChecked(true);
			assertEquals(View.VISIBLE, list.findViewById(R.id.bottomButtonsLayout).getVisibility());
		}
	}

	@Test
	public void pullDownRefetchesAndFiltersChangeWhatIsShown() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			ListView rows = loadedRows(list, 2);
			// Renaming the event on the server makes the refetch visible in the second row.
			standIns.golem.event("/events/103/").getJSONObject("object").put("name", "web3");

			pullDown(rows);
			AppHost.waitFor(() -> rows.getChildCount() == 2 && rowText(rows, 1).equals("web3 - ping"));

			// The responsible filter must leave one row. A second click turns it off before the
			// yellows item is tried, which must also leave only db1.
			shadowOf(list).clickMenuItem(R.id.filterResponsible);
			loadedRows(list, 1);
			assertEquals("db1 - ping", rowText(rows, 0));
			shadowOf(list).clickMenuItem(R.id.filterResponsible);
			shadowOf(list).clickMenuItem(R.id.showYellows);
			loadedRows(list, 1);
			assertEquals("db1 - ping", rowText(rows, 0));
		}
	}

	@Test
	public void failedRefreshShowsTheError() throws Exception {
		EventsListActivity list;
		ListView rows;
		try (StandIns standIns = AppHost.standIns()) {
			list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			rows = loadedRows(list, 2);
		}
		pullDown(rows);
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertEquals(list.getString(R.string.service_error_network_error), message);
	}

	@Test
	public void logoutClearsTokenAndReturnsToLogin() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			loadedRows(list, 2);

			shadowOf(list).clickMenuItem(R.id.logout);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Confirming the dialog must finish the list, clear the token and start the login
			// screen.
			AppHost.waitFor(list::isFinishing);

			assertTrue(list.isFinishing());
			assertNull(GolemApplication.getPreferences().getUserToken());
			assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void eventsProviderRefusesUrisItDoesNotServe() {
		android.content.ContentResolver resolver = AppHost.app().getContentResolver();
		android.net.Uri events = android.net.Uri.parse("content://ru.yandex.golem/events");
		// Each call is one the provider must reject: an update, an insert on an item uri and a
		// query on a path it does not serve.
		for (Runnable call : new Runnable[] {
				() -> resolver.update(events, new android.content.ContentValues(), null, null),
				() -> resolver.insert(android.content.ContentUris.withAppendedId(events, 1), new android.content.ContentValues()),
				() -> resolver.query(android.net.Uri.parse("content://ru.yandex.golem/comments"), null, null, null, null) }) {
			try {
				call.run();
				// This AssertionError is not caught by the IllegalArgumentException handler, so
				// any call that succeeds fails the test.
				throw new AssertionError("served");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
