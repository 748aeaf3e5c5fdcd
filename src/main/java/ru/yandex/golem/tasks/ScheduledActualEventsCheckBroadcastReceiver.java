/*
 * Alarm target set by ActualEventsCheckManager: for a logged-in user each firing runs another
 * check, which sets the next alarm; otherwise it does nothing and no further alarm is set.
 */
package ru.yandex.golem.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.util.LoginUtils;

public class ScheduledActualEventsCheckBroadcastReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static final String TAG = ScheduledActualEventsCheckBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (LoginUtils.isLoggedIn()) {
			GolemApplication.getActualEventsCheckManager().checkActualEvents();
		}
	}

}
