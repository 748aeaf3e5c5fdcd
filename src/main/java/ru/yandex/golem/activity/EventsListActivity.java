package ru.yandex.golem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.Preferences;
import ru.yandex.golem.R;
import ru.yandex.golem.service.ReAuthorizableOperationCompletitionListener;
import ru.yandex.golem.util.AlertHelper;
import ru.yandex.golem.util.NotificationUtils;

/**
 * The top-level events. They are fetched from the server on the first start, on a pull down and
 * when a push says they changed.
 */
public class EventsListActivity extends BaseEventsListActivity {

	private CheckBox selectAllCheckBox;

	public static Intent getStartIntent(Context context) {
		return new Intent(context, EventsListActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (eventsListView != null && !GolemApplication.getPreferences().wasDataEverLoadedFromServer()) {
			onServerDataUpdated();
		}
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_event_details;
	}

	@Override
	protected long getCurrentEventDbId() {
		return 0;
	}

	@Override
	protected CompactEventInfo getTopLevelParentEventCompactInfo() {
		return null;
	}

	@Override
	public void onListViewPulledDown() {
		onServerDataUpdated();
	}

	@Override
	public void onServerDataUpdated() {
		eventsLoadingIsInProgress.setVisibility(View.VISIBLE);
		GolemApplication.getServiceHelper().getRootEvents(new ReAuthorizableOperationCompletitionListener(this) {
			@Override
			public void onSuccessfullyCompleted() {
				onEventsDataUpdated();
			}

			@Override
			public void onFailure(String errorMessage) {
				eventsLoadingIsInProgress.setVisibility(View.GONE);
				NotificationUtils.showApplicationErrorNotification(EventsListActivity.this, errorMessage);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.action_bar_details, menu);
		menu.findItem(R.id.title).setVisible(false);
		MenuItem checkboxItem = menu.findItem(R.id.selectAllCheckbox);
		checkboxItem.setActionView(R.layout.checkbox_view);
		selectAllCheckBox = (CheckBox) checkboxItem.getActionView().findViewById(R.id.selectAll);
		eventsCursorAdapter.setSelectAllCheckBox(selectAllCheckBox);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Preferences preferences = GolemApplication.getPreferences();
		int id = item.getItemId();
		if (id == R.id.selectAll) {
			selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
		} else if (id == R.id.submenu) {
			updateMenuItems(selectAllCheckBox);
		} else if (id == R.id.showYellows) {
			preferences.setFilterWarnings(!preferences.getFilterWarnings());
			reloadEventsData();
		} else if (id == R.id.hideReds) {
			preferences.setFilterWithDowntimeAndMarked(!preferences.getFilterWithDowntimeAndMarked());
			reloadEventsData();
		} else if (id == R.id.filterResponsible) {
			preferences.setFilterWithActiveResponsible(!preferences.getFilterWithActiveResponsible());
			reloadEventsData();
		} else if (id == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.logout) {
			AlertHelper.showLogoutConfirmationAlert(this);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
