/*
 * Keeps a repeating check of "actual" events running while there are event ids to watch. A push
 * hands in a new id list, which is saved through the application's saver and copied into memory;
 * an empty list stops everything, otherwise a check is sent to the service at once and a wakeup
 * alarm is set about five minutes ahead. That alarm reaches
 * ScheduledActualEventsCheckBroadcastReceiver, whose call to checkActualEvents sends another check
 * and sets the alarm again, so checks repeat until stopped. Each check gets a strictly increasing
 * time, kept in memory and in preferences, so a result can be matched to the newest check. All
 * public methods synchronize on the manager.
 */
package ru.yandex.golem.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.service.OperationCompletitionListener;

public class ActualEventsCheckManager {

	private static final String TAG = ActualEventsCheckManager.class.getSimpleName();

	
	/**
	 * 5 * 60 * 1000 = 300000 ms, the delay before each alarm.
	 */
	private static final long TASK_INTERVAL = 5 * 60 * 1000;

	
	private final Context context;

	/**
	 * -1 means not yet read; the first read loads the value from preferences.
	 */
	private volatile long lastActualEventsCheck = -1;

	/**
	 * null means not yet loaded from the saver; each set replaces it with a fresh copy.
	 */
	private volatile List<String> actualEvents = null;

	public ActualEventsCheckManager(Context context) {
		// Prefers the application context and falls back to the given context when that is null.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Cancels and disables first, then enables the receiver and sets one alarm TASK_INTERVAL from
	 * now.
	 */
	public synchronized void startActualEventsCheckTask() {
		stopActualEventsCheckTask();
		scheduleActualEventsCheckInAbout(TASK_INTERVAL);
	}

	public synchronized void stopActualEventsCheckTask() {
		// buildAlarmIntent yields a PendingIntent equal to the one passed to set (same receiver
		// class, request code 0), so this cancel removes that alarm.
		getAlarmManager().cancel(buildAlarmIntent());
		setBroadCastReceiverEnabled(false);
	}

	public synchronized void checkActualEvents() {
		startActualEventCheckTask(false, buildCurrentCheckTime());
	}

	/**
	 * The ids are saved before the decision, so an empty list is stored too and later reads see
	 * it. A non-empty list starts a check at once, marked as coming from a server push.
	 */
	public synchronized void checkActualEventsWithNewActualEventsAndIfNotEmpty(
			List<String> newActualEvents) {
		setActualEvents(newActualEvents);
		if (getActualEvents().isEmpty())
			stopActualEventsCheckTask();
		else
			startActualEventCheckTask(true, buildCurrentCheckTime());
	}
	
	/**
	 * Lets a caller holding a check time tell whether a newer check has started since; any older
	 * time returns false.
	 */
	public synchronized boolean isLastActualEventsCheckTime(long time) {
		return time == getLastActualEventsCheckTime();
	}

	public synchronized void stopActualEventsCheckTaskIfIsLastActualEventsCheckTime(long time) {
		if (isLastActualEventsCheckTime(time))
			stopActualEventsCheckTask();
	}

	public synchronized List<String> getActualEvents() {
		if (actualEvents == null)
			actualEvents = GolemApplication.getActualEventsIdsSaver()
					.getActualEventsIds();
		return actualEvents;
	}

	/**
	 * Copying keeps later changes the caller makes to its list out of the manager's state.
	 */
	private void setActualEvents(List<String> newActualEvents) {
		GolemApplication.getActualEventsIdsSaver()
				.saveActualEventsIds(newActualEvents);
		actualEvents = new ArrayList<String>(newActualEvents);
	}
	
	/**
	 * The time is recorded before the request goes out, so isLastActualEventsCheckTime already
	 * accepts it when the service reports back; the alarm is re-armed on each check.
	 */
	private void startActualEventCheckTask(boolean isServerPush, long currentCheckTime) {
		setLastActualEventsCheckTime(currentCheckTime);
		startActualEventsCheckTask();
		Log.i(TAG, "start actual events check on the service");
		GolemApplication.getServiceHelper().checkActualEvents(currentCheckTime, isServerPush,
				new DefaultOperationCompletitionListener());
	}

	/**
	 * Strictly increases even when the clock stands still or goes back: now=1000 with last=1000
	 * gives 1001, while now=2000 with last=1000 gives 2000.
	 */
	private long buildCurrentCheckTime() {
		long now = System.currentTimeMillis();
		long lastActualEventsCheckTime = getLastActualEventsCheckTime();
		long currentActualEventsCheckTime = Math.max(now,
				lastActualEventsCheckTime + 1);
		return currentActualEventsCheckTime;
	}

	/**
	 * The preference value is cached after the first read; if the stored value is negative,
	 * preferences are read again on every call.
	 */
	private long getLastActualEventsCheckTime() {
		if (lastActualEventsCheck < 0)
			lastActualEventsCheck = GolemApplication.getPreferences()
					.getLastActualEventsCheckTime();
		return lastActualEventsCheck;
	}

	private void setLastActualEventsCheckTime(long newLastActualEventsCheck) {
		lastActualEventsCheck = newLastActualEventsCheck;
		GolemApplication.getPreferences().setLastActualEventsCheckTime(
				newLastActualEventsCheck);
	}

	private void scheduleActualEventsCheckInAbout(long time) {
		setBroadCastReceiverEnabled(true);
		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; set fires once, so
		// repetition relies on the receiver calling checkActualEvents.
		getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + time, buildAlarmIntent());
	}

	private PendingIntent buildAlarmIntent() {
		Intent intent = new Intent(context, ScheduledActualEventsCheckBroadcastReceiver.class);
		// Request code 0 and no flags: the same intent returns a matching PendingIntent on each
		// call, so set replaces a pending alarm instead of adding another.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		return alarmIntent;
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Turns the manifest receiver on or off; while it is disabled it gets no broadcasts.
	 * DONT_KILL_APP keeps the running process alive through the change.
	 */
	private void setBroadCastReceiverEnabled(boolean enabled) {
		ComponentName receiver = new ComponentName(context, ScheduledActualEventsCheckBroadcastReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						  : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Only logs the outcome; the manager takes no action on the result of a check.
	 */
	private static final class DefaultOperationCompletitionListener implements OperationCompletitionListener {
		
		private static final String TAG = DefaultOperationCompletitionListener.class.getSimpleName();
		
		@Override
		public void onAuthorizationFailure() {
			Log.i(TAG, "Actaul events check task failed due to authorization failure");
		}

		@Override
		public void onFailure(String errorMessage) {
			Log.i(TAG, "Actaul events check task failed due to = " + errorMessage);
			
		}

		@Override
		public void onSuccessfullyCompleted() {
			Log.i(TAG, "Actaul events check task comleted successfully");			
		}

	}
	
	
}
