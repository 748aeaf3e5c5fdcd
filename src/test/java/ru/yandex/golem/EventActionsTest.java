package ru.yandex.golem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.yandex.golem.activity.EventDetailsActivity;
import ru.yandex.golem.activity.EventsListActivity;
import standin.StandIns;

public class EventActionsTest extends AppTest {

	/**
	 * The adapter count includes header views while laid-out children may not. For example, 2
	 * events with one header need 3 adapter items and at least 2 child views.
	 */
	static ListView loadedRows(android.app.Activity screen, int count) {
		ListView rows = screen.findViewById(R.id.eventsListView);
		AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count + rows.getHeaderViewsCount()
				&& rows.getChildCount() >= count);
		return rows;
	}

	/** Clicks the visible view that shows this text. */
	static void click(View root, String text) {
		// A missing view fails the test at once instead of letting a later step time out.
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no " + text);
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		// This is a depth-first search where the first match wins. Only this view's own visibility
		// is checked, so a visible child of a hidden parent can still match.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static AlertDialog dialog() {
		// Idling first makes sure a dialog shown through a posted message exists before the latest
		// one is taken.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * row is a child index among the laid-out views, not an adapter position.
	 */
	private static void select(ListView rows, int row) {
		((CheckBox) rows.getChildAt(row).findViewById(R.id.listviewItemCheckBox)).setChecked(true);
	}

	@Test
	public void commentDowntimeMuteAndQuickActionChangeServerEvents() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			ListView rows = loadedRows(list, 2);

			select(rows, 0);
			// The comment applies to the selected first row. On success the server marks the event
			// and the row shows the text followed by the user's login in brackets.
			click(list.getWindow().getDecorView(), list.getString(R.string.comment));
			((EditText) dialog().findViewById(R.id.commentEditText)).setText("looking");
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.waitFor(() -> "looking (jdoe)".contentEquals(
					((TextView) rows.getChildAt(0).findViewById(R.id.latestUserMessageTextView)).getText()));
			assertTrue(standIns.golem.event("/events/101/").getBoolean("marked"));

			select(rows, 1);
			click(list.getWindow().getDecorView(), list.getString(R.string.set_downtime));
			((EditText) dialog().findViewById(R.id.commentEditText)).setText("maintenance");
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.waitFor(() -> standIns.golem.event("/events/103/").optBoolean("has-downtime"));

			// The mark is cleared on the server first, so the mute below must set it again for the
			// wait to pass.
			standIns.golem.event("/events/101/").put("marked", false);
			select(rows, 0);
			click(list.getWindow().getDecorView(), list.getString(R.string.mute));
			AppHost.waitFor(() -> standIns.golem.event("/events/101/").optBoolean("marked"));

			// The quick action opens no dialog; it posts the app's default comment to the second
			// row's event.
			rows.getChildAt(1).findViewById(R.id.quickActionButton).performClick();
			AppHost.waitFor(() -> standIns.golem.event("/events/103/").optJSONObject("latest-user-message") != null
					&& list.getString(R.string.default_comment).equals(
					standIns.golem.event("/events/103/").optJSONObject("latest-user-message").optString("message")));
		}
	}

	@Test
	public void actionWithoutSelectionAsksToSelect() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			loadedRows(list, 2);

			// The mute handler is called directly with nothing selected and must answer with a
			// dialog asking for a selection.
			list.onMuteClicked(null);
			assertEquals(list.getString(R.string.no_items_selected_to_mute), shadowOf(dialog()).getMessage().toString());
		}
	}

	@Test
	public void openingTopLevelEventShowsItsChildren() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			EventsListActivity list = (EventsListActivity) AppHost.logIn("jdoe", "secret");
			ListView rows = loadedRows(list, 2);

			// The first row is clicked with its adapter id, as a tap would, which opens the
			// details screen for that event.
			rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
			EventDetailsActivity details = AppHost.next(list, EventDetailsActivity.class);
			// The details list must hold one child event, whose row is the last laid-out child
			// view.
			ListView children = loadedRows(details, 1);

			assertEquals("db1 - ping", ((TextView) details.findViewById(R.id.eventDescriptionTextView)).getText().toString());
			assertEquals("db1-disk - disk", ((TextView) children.getChildAt(children.getChildCount() - 1)
					.findViewById(R.id.eventDescriptionTextView)).getText().toString());
		}
	}
}
