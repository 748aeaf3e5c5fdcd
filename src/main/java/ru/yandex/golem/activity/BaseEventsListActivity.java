/*
 * Abstract base activity that lists events read from the local database through a cursor loader
 * and lets the user comment on, set downtime for, or mute the selected ones. On create, a user
 * with no stored token is sent to the login screen; otherwise the list, adapter and footer are
 * built and the loader is restarted, and each finished load is swapped into the adapter. Every
 * remote action follows one sequence: stamp the events in the last-update registry, mark them in
 * progress with a background task, then call the service helper and mark them not started or
 * failed according to the outcome. At most one comment or downtime dialog is tracked at a time,
 * and its kind and state survive instance-state saving and restoring. Subclasses supply the
 * layout, the database id of the parent event and the top-level parent info used by the adapter,
 * the detail screen and the service calls.
 */
package ru.yandex.golem.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;
import com.yandex.auth.YandexAccountManager;

import java.util.ArrayList;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.R;
import ru.yandex.golem.adapter.EventsCursorAwareArrayAdapter;
import ru.yandex.golem.db.EventUpdateStatus;
import ru.yandex.golem.db.FilterableEventsCursorLoader;
import ru.yandex.golem.dialog.CommentAlterDialogFactory;
import ru.yandex.golem.dialog.SetDowntimeAlterDialogFactory;
import ru.yandex.golem.model.DowntimeTarget;
import ru.yandex.golem.model.Event;
import ru.yandex.golem.model.EventFactory;
import ru.yandex.golem.push.ServerDataUpdatedListener;
import ru.yandex.golem.service.OperationCompletitionListener;
import ru.yandex.golem.service.ReAuthorizableOperationCompletitionListener;
import ru.yandex.golem.tasks.SetEventsUpdateStatusTask;
import ru.yandex.golem.util.AlertDialogKind;
import ru.yandex.golem.util.AlertHelper;
import ru.yandex.golem.util.EventUtils;
import ru.yandex.golem.util.Log;
import ru.yandex.golem.util.NotificationUtils;
import ru.yandex.golem.widget.PullDownListView;

/**
 * Serves as the events loader's callbacks, as a server-data listener registered only while
 * resumed, as the adapter's quick-action target and as the pull-down list's touch listener.
 */
public abstract class BaseEventsListActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
	ServerDataUpdatedListener, ApplyQuickActionToEventListener, PullDownListView.ListViewTouchEventListener {
	private static final String LOG_TAG = BaseEventsListActivity.class.getSimpleName();

	/**
	 * Id of the only loader used here; each loader callback throws IllegalArgumentException for
	 * any other id.
	 */
	protected static final int EVENTS_CURSOR_LOADER_ID = 1;

	/**
	 * Milliseconds between adapter timer ticks (40000 ms is 40 seconds); ticks run only between
	 * onStart and onStop.
	 */
	private static final long TIME_TICK_INTERVAL = 40000;

	/**
	 * An empty load waits this long before showing the no-events text, and the text appears only
	 * if no non-empty load arrived in between.
	 */
	private static final long NO_EVENTS_DELAY = 5000; // ms
	
	/**
	 * Milliseconds to wait before removing the footer after the bottom buttons are hidden.
	 */
	private static final long REMOVE_FOOTER_DELAY = 100;

	protected EventsCursorAwareArrayAdapter eventsCursorAdapter;

	protected PullDownListView eventsListView;

	/**
	 * True while the most recent load returned no rows; the delayed runnable in onLoadFinished
	 * checks it before showing the no-events text.
	 */
	protected boolean isNoEventsShow = false;

	protected TextView noEvents;

	/**
	 * Whether the list has a header row, which shifts item positions by one.
	 */
	protected boolean isHaveHeader = false;

	protected ProgressBar eventsLoadingIsInProgress;

	protected View bottomButtonsLayout;

	/**
	 * Non-null only while a comment or downtime dialog is tracked; button handlers return early
	 * while it is set, and the dialog listeners clear it on confirm or cancel.
	 */
	private AlertDialog currentlyActiveAlertDialog;

	private AlertDialogKind currentlyActiveAlertDialogKind;

	protected Menu menu;

	private boolean isDestroyed;

	/**
	 * True between onResume and onPause; read through wasActivityResumed.
	 */
	private boolean wasResumed;
	
	/**
	 * Inflated once on the first addFooter call and reused, so removeFooterView can remove the
	 * same instance that was added.
	 */
	private View footerView;

	/**
	 * Bundle keys for the tracked dialog's saved state and its kind; the kind is stored as the
	 * enum name and parsed back with valueOf.
	 */
	private static final String CURRENTLY_ACTIVE_ALERT_DIALOG = "activeDialog";

	private static final String CURRENTLY_ACTIVE_ALERT_DIALOG_KIND = "activeDialogKind";
	/**
	 * Bound to the looper of the thread that constructs the activity; it drives the periodic tick.
	 */
	private Handler handler = new Handler();

	/**
	 * Reschedules itself after every tick, so the single post in onStart keeps it running until
	 * removeCallbacks in onStop.
	 */
	private Runnable periodicUpdateRunnable = new Runnable() {
		@Override
        public void run() {
			if (eventsCursorAdapter != null) {
				eventsCursorAdapter.onTimerTick();
			}
			handler.postDelayed(periodicUpdateRunnable, TIME_TICK_INTERVAL);
        }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recorded before the login check, so app opens are tracked even when the user is
		// redirected to login.
		ParseAnalytics.trackAppOpened(getIntent());
		// With no token the activity finishes without calling setupUi, so the views and the
		// adapter stay null.
		if (!isLoggedIn()) {
			startActivity(LoginActivity.getStartIntent(BaseEventsListActivity.this));
			finish();
		}
		else {
			setContentView(getContentViewId());
			// Must be assigned before setupUi, because addFooter and the adapter setup both use
			// the list view.
			eventsListView = (PullDownListView)findViewById(getEventsListViewId());
			setupUi();
		}
	}

	/**
	 * A null or empty stored token counts as logged out.
	 */
	private boolean isLoggedIn() {
		return !TextUtils.isEmpty(GolemApplication.getPreferences().getUserToken());
	}

	protected void setupUi() {
		// On older platform versions ListView accepts footer views only if one was added before
		// setAdapter, so a footer is added here and removed right after setting the adapter,
		// keeping later addFooter calls working.
		addFooter();
		noEvents = (TextView)findViewById(R.id.noEventsTextView);
		eventsLoadingIsInProgress = (ProgressBar)findViewById(R.id.eventsLoadingIsInProgressProgressBar);
		// The activity is passed both as the context and as the listener for quick actions, which
		// come back through apply.
		eventsCursorAdapter = new EventsCursorAwareArrayAdapter(this, getTopLevelParentEventCompactInfo(), this);
		// TRANSCRIPT_MODE_NORMAL scrolls to the new bottom on data changes only when the last item
		// is already visible.
		eventsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		eventsListView.setAdapter(eventsCursorAdapter);
		removeFooter();
		eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A header row shifts list positions by one: with a header, tapped position 3 maps
				// to adapter index 2; without one it stays 3.
				int index = isHaveHeader ? position - 1 : position;
				Event event = eventsCursorAdapter.getItem(index);
				// A null item is ignored, so tapping a row that maps to no event opens nothing.
				if (event != null) {
					eventsCursorAdapter.clearSelection();
					startActivity(EventDetailsActivity.forEvent(BaseEventsListActivity.this, EventFactory
									.getCompactEventInfoForEvent(event), getTopLevelParentEventCompactInfo(),
								event.eventTypeName));
				}
			}
		});
		eventsListView.setListViewTouchListener(this);
		bottomButtonsLayout = findViewById(R.id.bottomButtonsLayout);
		// First load; the progress bar stays up until onLoadFinished.
		reloadEventsData();
	}

	/**
	 * Refresh diplaied events-info based on currently stored in database data.
	 */
	protected void reloadEventsData() {
		if (Log.isInfoEnabled(LOG_TAG)) {
			Log.i(LOG_TAG, "About to refresh diplaied events data");
		}

		// Shows the progress bar and hides both the list and the no-events text; onLoadFinished
		// reverses this.
		eventsLoadingIsInProgress.setVisibility(View.VISIBLE);
		eventsListView.setVisibility(View.GONE);
		noEvents.setVisibility(View.GONE);

		// restartLoader discards any existing loader and calls onCreateLoader again, so the filter
		// preferences are read anew on every reload.
		getLoaderManager().restartLoader(EVENTS_CURSOR_LOADER_ID, null, this);
	}

	protected void onEventsDataUpdated() {
		reloadEventsData();
	}

	@Override
	public void apply(CompactEventInfo targetEventCompactInfo) {
		ArrayList<CompactEventInfo> events = new ArrayList<CompactEventInfo>(1);
		events.add(targetEventCompactInfo);
		String commentMessage = getString(R.string.default_comment);
		postCommentFromQuickAction(commentMessage, events);
	}

	/**
	 * Ignored while a dialog is tracked; with nothing selected it shows an alert instead. The
	 * selection is read when the user confirms the dialog, not when it opens.
	 */
	public void onCommentClicked(View v) {
		if (hasActiveAlertDialog()) {
			return;
		}

		if (!hasSelectedEvents()) {
			AlertHelper.showAlert(this, R.string.no_items_selected_for_commenting);
			return;
		}

		currentlyActiveAlertDialogKind = AlertDialogKind.COMMENT;
		currentlyActiveAlertDialog = createAlertDialogOfRequiredKind(currentlyActiveAlertDialogKind, null);

		setCurrentlyActiveAlertDialog(currentlyActiveAlertDialog, currentlyActiveAlertDialogKind);
		currentlyActiveAlertDialog.show();
	}

	/**
	 * Same guards as onCommentClicked; days, hours, minutes and target come from the dialog on
	 * confirm.
	 */
	public void onSetDowntimeClicked(View v) {
		if (hasActiveAlertDialog()) {
			return;
		}

		if (!hasSelectedEvents()) {
			AlertHelper.showAlert(this, R.string.no_items_selected_for_downtime_update);
			return;
		}

		currentlyActiveAlertDialogKind = AlertDialogKind.SET_DOWNTIME;
		currentlyActiveAlertDialog = createAlertDialogOfRequiredKind(currentlyActiveAlertDialogKind, null);

		setCurrentlyActiveAlertDialog(currentlyActiveAlertDialog, currentlyActiveAlertDialogKind);
		currentlyActiveAlertDialog.show();
	}

	/**
	 * Mute has no dialog: it acts at once on the selection captured here.
	 */
	public void onMuteClicked(View v) {
		if (hasActiveAlertDialog()) {
			return;
		}

		if (!hasSelectedEvents()) {
			AlertHelper.showAlert(this, R.string.no_items_selected_to_mute);
			return;
		}

		final ArrayList<CompactEventInfo> eventsIds = getSelectedEventsIds();

		// The update time is stamped only for a non-null, non-empty list, while the status task
		// below is started either way.
		if (eventsIds != null && !eventsIds.isEmpty()) {
			GolemApplication.getLastEventUpdateTimeRegistry().markUpdated(EventUtils.asListOfIds(eventsIds),
				System.currentTimeMillis());
		}


		// The task writes UPDATE_IN_PROGRESS, then its postDoInBackgound override clears the
		// selection through runOnUiThread and starts the mute request.
		new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_IN_PROGRESS) {
			@Override
			protected void postDoInBackgound() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						eventsCursorAdapter.clearSelection();
					}
				});

				// Success resets status to UPDATE_NOT_STARTED; failure stores UPDATE_FAILED with
				// the message and shows an error notification; an authorization failure runs the
				// base handling first and then resets to UPDATE_NOT_STARTED.
				muteEvents(eventsIds, new ReAuthorizableOperationCompletitionListener(BaseEventsListActivity.this) {
					@Override
					public void onSuccessfullyCompleted() {
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_NOT_STARTED).execute();
					}

					@Override
					public void onFailure(String errorMessage) {
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_FAILED, errorMessage)
							.execute();

						NotificationUtils.showApplicationErrorNotification(BaseEventsListActivity.this, errorMessage);
					}

					@Override
					public void onAuthorizationFailure() {
						super.onAuthorizationFailure();
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_NOT_STARTED).execute();
					}
				});
			}
		}.execute();

	}

	private void setCurrentlyActiveAlertDialog(AlertDialog alertDialog, AlertDialogKind alertDialogKind) {
		currentlyActiveAlertDialog = alertDialog;
		currentlyActiveAlertDialogKind = alertDialogKind;
	}

	/**
	 * A tracked dialog blocks opening another comment or downtime dialog.
	 */
	private boolean hasActiveAlertDialog() {
		return currentlyActiveAlertDialog != null;
	}

	/**
	 * Returns null for any kind other than SET_DOWNTIME and COMMENT. Both listeners clear the
	 * tracked dialog before acting, so a new dialog can be opened right after confirm or cancel. A
	 * non-null bundle restores the dialog's saved state.
	 */
	private AlertDialog createAlertDialogOfRequiredKind(AlertDialogKind kind, Bundle saveInstanceState) {
		AlertDialog result = null;
		if (kind == AlertDialogKind.SET_DOWNTIME) {
			result = SetDowntimeAlterDialogFactory.createSetDowntimeDialog(this,
				new SetDowntimeAlterDialogFactory.OnSetDowntimeListener() {
					@Override
					public void onSetDowntime(String message, int days, int hours, int minutes, DowntimeTarget downtimeTarget) {
						setCurrentlyActiveAlertDialog(null, null);
						// The selection is read at confirm time, so changes made while the dialog
						// was open are included.
						setDowntime(getSelectedEventsIds(), days, hours, minutes, message, downtimeTarget);
					}

					@Override
					public void onCancelled() {
						setCurrentlyActiveAlertDialog(null, null);
					}
				});
		} else if (kind == AlertDialogKind.COMMENT) {
			result = CommentAlterDialogFactory.createSetDowntimeDialog(this, new CommentAlterDialogFactory.OnCommentListener() {
				@Override
				public void onComment(String message) {
					setCurrentlyActiveAlertDialog(null, null);
					postCommentFromAlertDialog(message, getSelectedEventsIds());
				}

				@Override
				public void onCancelled() {
					setCurrentlyActiveAlertDialog(null, null);
				}
			});
		}

		if (result != null && saveInstanceState != null) {
			result.onRestoreInstanceState(saveInstanceState);
		}

		return result;
	}

	/**
	 * Overload with no detail activity to notify on success.
	 */
	public void postCommentFromAlertDialog(final String message, final ArrayList<CompactEventInfo> eventsIds) {
		postCommentFromAlertDialog(message, eventsIds, null);
	}

	/**
	 * Same sequence as the other actions; when activity is non-null, a successful post also calls
	 * its updateProgress.
	 */
	public void postCommentFromAlertDialog(final String message, final ArrayList<CompactEventInfo> eventsIds,
		final EventDetailsActivity activity) {
		// Unlike mute, the stamp is applied without checking for an empty list.
		GolemApplication.getLastEventUpdateTimeRegistry().markUpdated(EventUtils.asListOfIds(eventsIds),
			System.currentTimeMillis());

		new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_IN_PROGRESS) {
			@Override
			protected void postDoInBackgound() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						eventsCursorAdapter.clearSelection();
					}
				});

				postComment(message, eventsIds, new ReAuthorizableOperationCompletitionListener(BaseEventsListActivity.this) {
					@Override
					public void onSuccessfullyCompleted() {
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_NOT_STARTED).execute();
						if (activity != null) {
							activity.updateProgress();
						}
					}

					@Override
					public void onFailure(String errorMessage) {
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_FAILED, errorMessage)
							.execute();

						NotificationUtils.showApplicationErrorNotification(BaseEventsListActivity.this, errorMessage);
					}

					@Override
					public void onAuthorizationFailure() {
						super.onAuthorizationFailure();
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_NOT_STARTED).execute();
					}
				});
			}
		}.execute();
	}

	/**
	 * Same flow as postCommentFromAlertDialog, but the selection is left as it is and no activity
	 * is notified.
	 */
	protected void postCommentFromQuickAction(final String message, final ArrayList<CompactEventInfo> eventsIds) {
		GolemApplication.getLastEventUpdateTimeRegistry().markUpdated(EventUtils.asListOfIds(eventsIds),
			System.currentTimeMillis());

		new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_IN_PROGRESS) {
			@Override
			protected void postDoInBackgound() {
				postComment(message, eventsIds, new ReAuthorizableOperationCompletitionListener(BaseEventsListActivity.this) {
					@Override
					public void onSuccessfullyCompleted() {
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_NOT_STARTED).execute();
					}

					@Override
					public void onFailure(String errorMessage) {
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_FAILED, errorMessage)
							.execute();

						NotificationUtils.showApplicationErrorNotification(BaseEventsListActivity.this, errorMessage);
					}

					@Override
					public void onAuthorizationFailure() {
						super.onAuthorizationFailure();
						new SetEventsUpdateStatusTask(eventsIds, EventUpdateStatus.UPDATE_NOT_STARTED).execute();
					}
				});
			}
		}.execute();
	}

	/**
	 * Sends the comment to the service helper together with the top-level parent info; the result
	 * arrives only through the listener.
	 */
	private void postComment(String message, ArrayList<CompactEventInfo> eventIds,
		OperationCompletitionListener operationCompletitionListener) {
		GolemApplication.getServiceHelper().postComment(eventIds, getTopLevelParentEventCompactInfo(), message,
			operationCompletitionListener);
	}

	private void muteEvents(ArrayList<CompactEventInfo> eventIds,
		OperationCompletitionListener operationCompletitionListener) {
		GolemApplication.getServiceHelper().muteEvents(eventIds, operationCompletitionListener);
	}

	private void setDowntime(final ArrayList<CompactEventInfo> eventIds, int days, int hours, int minutes,
		final String message, final DowntimeTarget downtimeTarget) {
		// Converts the dialog fields to seconds in int arithmetic: days 1, hours 2, minutes 30
		// gives 86400 + 7200 + 1800 = 95400.
		final int downtimeInSecods = days * 24 * 60 * 60 + hours * 60 * 60 + minutes * 60;

		GolemApplication.getLastEventUpdateTimeRegistry().markUpdated(EventUtils.asListOfIds(eventIds),
			System.currentTimeMillis());

		// Same in-progress, request, then not-started or failed sequence as the comment and mute
		// actions.
		new SetEventsUpdateStatusTask(eventIds, EventUpdateStatus.UPDATE_IN_PROGRESS) {
			@Override
			protected void postDoInBackgound() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						eventsCursorAdapter.clearSelection();
					}
				});

				GolemApplication.getServiceHelper().setDowntime(eventIds, getTopLevelParentEventCompactInfo(), message,
					downtimeInSecods, downtimeTarget, new ReAuthorizableOperationCompletitionListener(BaseEventsListActivity.this) {
						@Override
						public void onSuccessfullyCompleted() {
							new SetEventsUpdateStatusTask(eventIds, EventUpdateStatus.UPDATE_NOT_STARTED).execute();
						}

						@Override
						public void onFailure(String errorMessage) {
							new SetEventsUpdateStatusTask(eventIds, EventUpdateStatus.UPDATE_FAILED, errorMessage)
								.execute();

							NotificationUtils.showApplicationErrorNotification(BaseEventsListActivity.this, errorMessage);
						}

						@Override
						public void onAuthorizationFailure() {
							super.onAuthorizationFailure();
							new SetEventsUpdateStatusTask(eventIds, EventUpdateStatus.UPDATE_NOT_STARTED).execute();
						}
					});
			}
		}.execute();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The adapter is null when onCreate redirected to login, so it is skipped then.
		if (eventsCursorAdapter != null) {
			eventsCursorAdapter.onSaveInstanceState(outState);
		}

		// Dialog state and kind are written only while a dialog is tracked; onRestoreInstanceState
		// uses the presence of the state key to decide whether to rebuild one.
		if (currentlyActiveAlertDialog != null) {
			Bundle currentActiveDialogBundle = currentlyActiveAlertDialog.onSaveInstanceState();
			outState.putBundle(CURRENTLY_ACTIVE_ALERT_DIALOG, currentActiveDialogBundle);
			outState.putString(CURRENTLY_ACTIVE_ALERT_DIALOG_KIND, currentlyActiveAlertDialogKind.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (eventsCursorAdapter != null) {
			eventsCursorAdapter.onRestoreInstanceState(savedInstanceState);
		}

		// Rebuilds a dialog of the saved kind from its saved state, tracks it so the buttons stay
		// blocked, and shows it.
		if (savedInstanceState.containsKey(CURRENTLY_ACTIVE_ALERT_DIALOG)) {
			Bundle currentActiveDialogBundle = savedInstanceState.getBundle(CURRENTLY_ACTIVE_ALERT_DIALOG);
			AlertDialogKind currentActiveDialogKind = AlertDialogKind.valueOf(savedInstanceState
				.getString(CURRENTLY_ACTIVE_ALERT_DIALOG_KIND));
			AlertDialog alertDialog = createAlertDialogOfRequiredKind(currentActiveDialogKind,
				currentActiveDialogBundle);
			setCurrentlyActiveAlertDialog(alertDialog, currentActiveDialogKind);
			alertDialog.show();
		}
	}

	protected boolean hasSelectedEvents() {
		// Delegates to the adapter, which must exist, so this works only after setupUi.
		return !eventsCursorAdapter.isSelectionEmpty();
	}

	protected ArrayList<CompactEventInfo> getSelectedEventsIds() {
		return eventsCursorAdapter.getSelected();
	}

	/**
	 * Default list view id; subclasses may override it.
	 */
	protected int getEventsListViewId() {
		return R.id.eventsListView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader is destroyed and any tracked dialog is dismissed so its window does not
		// outlive the activity.
		getLoaderManager().destroyLoader(EVENTS_CURSOR_LOADER_ID);
		if (currentlyActiveAlertDialog != null) {
			currentlyActiveAlertDialog.dismiss();
		}
		isDestroyed = true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		if (loaderId != EVENTS_CURSOR_LOADER_ID) {
			throw new IllegalArgumentException("Unknown loader with id=" + loaderId);
		}

		if (Log.isDebugEnabled(LOG_TAG)) {
			Log.d(LOG_TAG, "About to create loader for events [showWithDowntimeAndMarked = "
					+ GolemApplication.getPreferences().getFilterWithDowntimeAndMarked() + "]");
		}

		// The parent id and the three filter flags are captured when the loader is created, so
		// preference changes take effect only after reloadEventsData.
		long immediateParentEventDbId = getCurrentEventDbId();
		boolean filterWithDowntimeAndMarked = GolemApplication.getPreferences()
				.getFilterWithDowntimeAndMarked();
		boolean filterWarnings = GolemApplication.getPreferences()
				.getFilterWarnings();
		boolean filterResponsible = GolemApplication.getPreferences()
				.getFilterWithActiveResponsible();
		return new FilterableEventsCursorLoader(getApplicationContext(),
				immediateParentEventDbId, filterWithDowntimeAndMarked,
				filterWarnings, filterResponsible);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() != EVENTS_CURSOR_LOADER_ID) {
			throw new IllegalArgumentException("Unknown loader with id=" + loader.getId());
		}

		// Swapping in null drops the adapter's reference to the cursor the loader is about to
		// release.
		eventsCursorAdapter.swapCursor(null);
		if (Log.isDebugEnabled(LOG_TAG)) {
			Log.d(LOG_TAG, "Cursor loader for events was reset");
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() != EVENTS_CURSOR_LOADER_ID) {
			throw new IllegalArgumentException("Unknown loader with id=" + loader.getId());
		}

		if (Log.isDebugEnabled(LOG_TAG)) {
			Log.d(LOG_TAG, "Loader for events just finished load.");
		}

		// The new cursor replaces the old one, then the progress bar is hidden and the list shown,
		// whatever the row count.
		eventsCursorAdapter.swapCursor(data);
		eventsLoadingIsInProgress.setVisibility(View.GONE);
		eventsListView.setVisibility(View.VISIBLE);
		// Empty result: the flag is set and the text is shown after NO_EVENTS_DELAY. If a
		// non-empty load finishes within those 5000 ms the flag becomes false and the text never
		// appears.
		if (data.getCount() == 0) {
			isNoEventsShow = true;
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isNoEventsShow) {
						noEvents.setVisibility(View.VISIBLE);
					}
				}
			}, NO_EVENTS_DELAY);
		} else {
			isNoEventsShow = false;
			noEvents.setVisibility(View.GONE);
		}
	}

	/**
	 * Layout resource passed to setContentView.
	 */
	protected abstract int getContentViewId();

	/**
	 * Database id of the immediate parent event whose children the loader selects.
	 */
	protected abstract long getCurrentEventDbId();

	/**
	 * Top-level parent info passed to the adapter, the detail screen and every service call.
	 */
	protected abstract CompactEventInfo getTopLevelParentEventCompactInfo();

	@Override
	protected void onResume() {
		super.onResume();
		// Server-data notifications are received only while resumed; onPause unregisters before
		// calling super.
		wasResumed = true;
		GolemApplication.getDataUpdatedListenersRegistry().registerListener(this);
	}

	@Override
	protected void onPause() {
		wasResumed = false;
		GolemApplication.getDataUpdatedListenersRegistry().unRegisterListener(this);
		super.onPause();
	}

	public boolean wasActivityResumed() {
		return wasResumed;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On every start, catches up on a data-updated push that arrived while the activity was
		// not listening.
		startDataUpdateIfServerDataUpdatedPushWasReceivedFromServer();
		FlurryAgent.onStartSession(this, GolemApplication.FLURRY_ID);
		handler.postDelayed(periodicUpdateRunnable, TIME_TICK_INTERVAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		handler.removeCallbacks(periodicUpdateRunnable);
	}

	/**
	 * Triggers onServerDataUpdated when the last push time is later than the last server update: a
	 * push at 2000 ms and an update at 1500 ms trigger it, equal times do not. The push time is
	 * first overwritten with the current time.
	 */
	private void startDataUpdateIfServerDataUpdatedPushWasReceivedFromServer() {
		long lastDataUpdateFromServerTime = GolemApplication.getPreferences().getLastUpdateTimeInMillis();
		long lastServerDataUpdatedPushReceivedTime = GolemApplication.getPreferences()
			.getLastServerDataUpdatedPushReceivedTime();

		if (lastServerDataUpdatedPushReceivedTime > lastDataUpdateFromServerTime) {
			GolemApplication.getPreferences().setLastServerDataUpdatedPushReceivedTime(System.currentTimeMillis());
			onServerDataUpdated();
		}
	}

	/**
	 * The menu field must already be assigned. The select-all title follows the checkbox; each
	 * filter title offers the opposite of its current preference, so with the warnings filter on
	 * the title offers to show them.
	 */
	protected void updateMenuItems(CheckBox filterOffLineEvents) {
		MenuItem menuItem = menu.findItem(R.id.selectAll);
		if (filterOffLineEvents.isChecked()) {
			menuItem.setTitle(R.string.unselect_all);
		} else {
			menuItem.setTitle(R.string.select_all);
		}
		menuItem = menu.findItem(R.id.showYellows);
		if (GolemApplication.getPreferences().getFilterWarnings()) {
			menuItem.setTitle(R.string.show_yellows);
		} else {
			menuItem.setTitle(R.string.hide_yellows);
		}
		menuItem = menu.findItem(R.id.hideReds);
		if (GolemApplication.getPreferences().getFilterWithDowntimeAndMarked()) {
			menuItem.setTitle(R.string.show_reds);
		} else {
			menuItem.setTitle(R.string.hide_reds);
		}
		menuItem = menu.findItem(R.id.filterResponsible);
		if (GolemApplication.getPreferences().getFilterWithActiveResponsible()) {
			menuItem.setTitle(R.string.unfilter_responsible);
		} else {
			menuItem.setTitle(R.string.filter_responsible);
		}
	}

	@Override
	public void onListViewPulledDown() {
	}

	/**
	 * Showing the buttons adds the footer at once; hiding them removes the footer only after
	 * REMOVE_FOOTER_DELAY.
	 */
	public void showBottomButtons(boolean checked) {
		bottomButtonsLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
		if(checked){
			addFooter();
		} else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					removeFooter();
				}
			}, REMOVE_FOOTER_DELAY);
		}
	}
	
	/**
	 * Clears notifications, preferences (and so the token checked by isLoggedIn), the events
	 * database, the check-in timer, the actual-events check task and the current account, then
	 * opens login and finishes.
	 */
	public void logout() {
		NotificationUtils.cancelShownNotificationsIfAny();
		GolemApplication.getPreferences().clearPreferences();
		GolemApplication.getContentProviderHelper().clearEventsDatabase();
		GolemApplication.getInstance().stopCheckInTimer();
		GolemApplication.getActualEventsCheckManager().stopActualEventsCheckTask();
		YandexAccountManager.from(this).setCurrentAccount(null);
		startActivity(LoginActivity.getStartIntent(BaseEventsListActivity.this));
		finish();
	}
	
	/**
	 * At most one footer is kept: it is added only when none is present. If the last item was
	 * visible, the list selects the position equal to the item count to keep the bottom in view
	 * after the footer grows the list.
	 */
	public void addFooter() {
		if(footerView == null) {
			footerView = getLayoutInflater().inflate(R.layout.activity_list_footer, null);
		}
		if (eventsListView.getFooterViewsCount() == 0) {
			// The footer is added as not selectable, with an empty string as its data.
			eventsListView.addFooterView(footerView, "", false);
			if (eventsCursorAdapter != null && eventsCursorAdapter.isLastItemShown()) {
				eventsListView.setSelection(eventsCursorAdapter.getCount());
			}
		}
	}
	
	public void removeFooter() {
		// The guard makes removal a no-op when no footer is attached, so repeated or delayed calls
		// are harmless.
		if(eventsListView.getFooterViewsCount() > 0) {
			eventsListView.removeFooterView(footerView);
		}
	}

}
