/*
 * Polls root events on a Timer and shows a silent notification once every watched event has been
 * handled. Every five minutes the timer asks the service for root events without update. On
 * success it reads the application's latest root events and the saved actual event ids. When both
 * are non-empty, it counts events whose id is in that list and that have a downtime or a mark. If
 * the count equals the number of saved ids, a notification is built from the last push message.
 */
package ru.yandex.golem.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.R;
import ru.yandex.golem.model.Event;
import ru.yandex.golem.service.OperationCompletitionListener;
import ru.yandex.golem.util.Log;
import ru.yandex.golem.util.NotificationUtils;

public class ActualEventsCheckTask {

	/**
	 * 300000 ms, used both as the first delay and as the period.
	 */
	private static final long ACTUAL_EVENTS_TASK_INTERVAL = 5 * 60 * 1000;

	protected static final String TAG = "actualEventTimer";
	private Timer actualEventTimer;

	private void startActualEventsCheckTimer() {

		// A java.util.Timer runs its tasks on its own background thread, not on the main thread.
		actualEventTimer = new Timer();
		actualEventTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				startUpdate();
			}
		}, ACTUAL_EVENTS_TASK_INTERVAL, ACTUAL_EVENTS_TASK_INTERVAL);

	}

	protected void startUpdate() {
		GolemApplication.getServiceHelper().getRootEventsWithoutUpdate(
				new OperationCompletitionListener() {

					@Override
					public void onSuccessfullyCompleted() {
						Log.i(TAG, "ActualEventsCheckTask update was successfully sent");
						// The events are read from the application after the service reports
						// success, not passed in by the callback.
						ArrayList<Event> events = GolemApplication.getInstance()
								.getLatestRootEvents();
						if (events.size() == 0) {
							Log.i(TAG, "ActualEventsCheckTask update was failed: no root events arrived");

						} else {
							List<String> actualEventIds = GolemApplication
									.getActualEventsIdsSaver().getActualEventsIds();
							// An empty id list is skipped, since zero matches would equal zero ids
							// and post the notification on every poll.
							if (actualEventIds.size() > 0) {
								checkIfActiveEventsMarked(actualEventIds, events);
							}
						}

					}

					@Override
					public void onFailure(String errorMessage) {
						Log.i(TAG, "ActualEventsCheckTask update was failed");

					}

					@Override
					public void onAuthorizationFailure() {
						Log.i(TAG, "ActualEventsCheckTask update was failed by authorization");

					}
				});

	}

	/**
	 * Example: ids ["/events/1/", "/events/2/"], event 1 with a downtime and event 2 marked gives
	 * a count of 2, which equals the list size, so the notification is shown. Events not in the
	 * list, or unhandled ones, add nothing.
	 */
	protected void checkIfActiveEventsMarked(List<String> actualEventIds, ArrayList<Event> events) {
		int matchedIdCount = 0;
		for (int i = 0; i < events.size(); i++) {
			Event event = events.get(i);
			// Only event ids like "/events/123/" are considered.
			Pattern pattern = Pattern.compile("/events/(\\d+)/");
			Matcher matcher = pattern.matcher(event.id);
			if (matcher.find()) {
				// An event counts only when it is in the actual list (stored as "/events/123/") and
				// already has a downtime or a mark.
				if (actualEventIds.contains(event.id) && (event.hasDowntime || event.marked))
					matchedIdCount++;
			}
		}

		if (matchedIdCount == actualEventIds.size()) {
			String lastMessage = GolemApplication.getInstance().getNotificationLastMessage();
			// The last push message is passed as the format argument of the string resource.
			String message = GolemApplication.getContext().getString(
					R.string.golem_message_problem_dismissed_notification, lastMessage);
			NotificationUtils.showLatestMessageReceivedSilentNotification(
					GolemApplication.getContext(), message);
		}

	}
}
