/*
 * Shows one event's details in a list header above the inherited list of its child events, and
 * lets the user comment on the event or on selected children. onCreate reads the event info and
 * title from the intent built by forEvent. setupUi adds the header and then starts two single-row
 * loaders, one for the current event and one for the top-level event. When the current row
 * arrives, the header is filled in. When the top-level row arrives, its server update time is
 * compared with the stored last update time, and if it is older the children are refetched through
 * the service helper while a progress dialog is shown. If either row is missing, this screen is
 * replaced by the events list.
 */
package ru.yandex.golem.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.R;
import ru.yandex.golem.adapter.EventCursorColumnsMapper;
import ru.yandex.golem.adapter.EventCursorColumnsMapperFactory;
import ru.yandex.golem.db.EventUpdateStatus;
import ru.yandex.golem.db.SingleEventCursorLoader;
import ru.yandex.golem.dialog.DelayedProgressDialog;
import ru.yandex.golem.model.Event;
import ru.yandex.golem.model.EventFactory;
import ru.yandex.golem.service.ReAuthorizableOperationCompletitionListener;
import ru.yandex.golem.util.AlertHelper;
import ru.yandex.golem.util.EventRepresentationUtils;
import ru.yandex.golem.util.Log;
import ru.yandex.golem.util.NotificationUtils;
import ru.yandex.golem.util.TextViewUtils;
import ru.yandex.golem.util.TimeSinceUtils;

/**
 * Shows details about one or more events and it's children events. Can be used
 * in two modes: showing only one event or showing short info about 'parent'
 * event and list of it's children events which can be marked as comment target.
 * Here user can attach comment to child event.
 * 
 */
public class EventDetailsActivity extends BaseEventsListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra keys. forEvent writes them and onCreate reads them back.
     */
    private static final String CURRENT_EVENT_NAME = "ru.yandex.golem.CurrentEventName";

    private static final String CURRENT_EVENT_INFO = "ru.yandex.golem.CurrentEventInfo";

    private static final String TOP_LEVEL_PARENT_EVENT_INFO = "ru.yandex.golem.TopLevelParentEventInfo";

    /**
     * Ids of the two single-event loaders owned by this class. onCreateLoader, onLoadFinished and
     * onLoaderReset pass any other id to the superclass, so these ids must not clash with ids it
     * uses.
     */
    private static final int CURRENT_EVENT_DATA_LOADER_ID = 2;

    private static final int TOP_LEVEL_EVENT_DATA_LOADER_ID = 3;

    private static final String LOG_TAG = EventDetailsActivity.class.getSimpleName();

    /**
     * Self-reference for quickActionOnClickListener, where this would mean the anonymous listener
     * rather than the activity.
     */
    private EventDetailsActivity activity;

    /**
     * ActionBar related field.
     */
    private String eventName;

    /**
     * Event which details are shown in this Activity.
     */
    private CompactEventInfo currentEventInfo;

    /**
     * Event which is top level event in current event's hierarchy.
     */
    private CompactEventInfo topLevelParentEventInfo;

    /**
     * Created lazily by showProgressDialog and set back to null by hideProgressDialog, so the next
     * show after a hide builds a fresh dialog.
     */
    private DelayedProgressDialog progressDialog;

    /**
     * UI related fields
     */
    private CheckBox selectAllCheckBox;

    private ProgressBar eventDataIsLoadingProgressBar;

    private View eventDetailsLayout;

    // event specific fields

    private boolean hasChildren;

    private View eventType;

    private TextView eventTitleTextView;

    private TextView eventTimeSince;

    private TextView latestUserMessageTextView;

    private TextView latestMonitorMessagTextView;

    private ImageView eventDataLoadingFailedImageView;

    private ProgressBar updateOperationIsInProgressProgressBar;

    private TextView lastErrorTextView;

    private View quickActionButtonDivider;

    private Button quickActionButton;

    private View actionLayout;

    /**
     * Hides the quick action button and its divider, then posts the default comment for the
     * current event alone, ignoring any selection in the list; updateProgress makes both views
     * visible again.
     */
    private View.OnClickListener quickActionOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            quickActionButtonDivider.setVisibility(View.INVISIBLE);
            quickActionButton.setVisibility(View.INVISIBLE);

            String comment = getString(R.string.default_comment);
            ArrayList<CompactEventInfo> selectedEventsInfo = new ArrayList<CompactEventInfo>();
            selectedEventsInfo.add(currentEventInfo);

            postCommentFromAlertDialog(comment, selectedEventsInfo, activity);
        }
    };

    /**
     * Constructs way to start EventDetailsActivity for event with passed event
     * info and top parent event info for passed event info.
     * 
     * @return Intent which starts this activity.
     */
    public static Intent forEvent(Context context, CompactEventInfo currentEventInfo,
        CompactEventInfo topLevelParentEventInfo, String eventName) {

        Intent startIntent = new Intent(context, EventDetailsActivity.class);

        startIntent.putExtra(EventDetailsActivity.CURRENT_EVENT_INFO, currentEventInfo);
        startIntent.putExtra(EventDetailsActivity.CURRENT_EVENT_NAME, eventName);

        // The top-level extra is optional. When it is absent, onCreate leaves
        // topLevelParentEventInfo null and getTopLevelParentEventCompactInfo falls back to the
        // current event.
        if (topLevelParentEventInfo != null) {
            startIntent.putExtra(EventDetailsActivity.TOP_LEVEL_PARENT_EVENT_INFO,
                topLevelParentEventInfo);
        }
        return startIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras and the header flag are set before super.onCreate, so they are already in
        // place if it calls any overridden method that reads them, such as getCurrentEventDbId.
        activity = this;
        isHaveHeader = true;
        Intent intent = getIntent();
        currentEventInfo =
            (CompactEventInfo) intent.getParcelableExtra(EventDetailsActivity.CURRENT_EVENT_INFO);
        
        eventName = intent.getStringExtra(EventDetailsActivity.CURRENT_EVENT_NAME);

        if (intent.hasExtra(EventDetailsActivity.TOP_LEVEL_PARENT_EVENT_INFO)) {
            topLevelParentEventInfo =
                (CompactEventInfo) intent
                    .getParcelableExtra(EventDetailsActivity.TOP_LEVEL_PARENT_EVENT_INFO);
        }

        super.onCreate(savedInstanceState);

        setupActionBar();
    }

    private void showProgressDialog() {
        // An existing dialog is reused. Cancelling it, for example with the back key, runs
        // onBackPressed, which finishes the activity.
        if (progressDialog == null) {
            progressDialog = new DelayedProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading_chidren_events_data));

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    @Override
    protected void setupUi() {
        // loadData runs only after the header views have been looked up, because the loader
        // callbacks it triggers write straight into those views.
        addHeader();
        
        super.setupUi();
        
        this.actionLayout = findViewById(R.id.actionLayout);
        loadData();
    }

    @Override
    protected boolean hasSelectedEvents() {
        // Without children, the current event itself counts as the selection, so this returns
        // true; with children, the superclass decides from the list.
        return hasChildren ? super.hasSelectedEvents() : true;
    }

    @Override
    protected ArrayList<CompactEventInfo> getSelectedEventsIds() {
        // Mirrors hasSelectedEvents: without children, the one-element list holds the current
        // event, the same target the quick action uses.
        if (hasChildren) {
            return super.getSelectedEventsIds();
        }
        ArrayList<CompactEventInfo> selectedEventsInfo = new ArrayList<CompactEventInfo>();
        selectedEventsInfo.add(currentEventInfo);
        return selectedEventsInfo;
    }

    @Override
    protected CompactEventInfo getTopLevelParentEventCompactInfo() {
        // When no parent was passed, the current event is treated as its own top level. Both the
        // top-level loader and the children request use this value.
        return topLevelParentEventInfo != null ? topLevelParentEventInfo : currentEventInfo;
    }

    private void startChildEventDataLoading() {
        // Each of the three callbacks here sets isNoEventsShow back to true and hides the progress
        // dialog, undoing what checkTopLevelEventServerUpdateTimeAndReLoadChildEventInfoIfNeeded
        // set before this call.
        GolemApplication.getServiceHelper().getChildrenEventsForTopLevelEvent(
            getTopLevelParentEventCompactInfo(),
            new ReAuthorizableOperationCompletitionListener(this) {

                @Override
                public void onAuthorizationFailure() {
                    isNoEventsShow = true;
                    hideProgressDialog();
                    eventsLoadingIsInProgress.setVisibility(View.GONE);
                    eventsListView.setVisibility(View.VISIBLE);

                    super.onAuthorizationFailure();
                }

                @Override
                public void onSuccessfullyCompleted() {
                    isNoEventsShow = true;
                    onEventsDataUpdated();
                    hideProgressDialog();
                    hideErrorMessage();
                }

                @Override
                public void onFailure(String errorMessage) {
                    isNoEventsShow = true;
                    hideProgressDialog();
                    eventsLoadingIsInProgress.setVisibility(View.GONE);
                    eventsListView.setVisibility(View.VISIBLE);
                    // The error is shown both as an application notification and in the header's
                    // error text view.
                    NotificationUtils.showApplicationErrorNotification(EventDetailsActivity.this,
                        errorMessage);
                    showErrorMessage(errorMessage);
                }
            });
    }

    @Override
    protected void onEventsDataUpdated() {
        // loadData calls initLoader with ids that are already in use, which keeps the existing
        // loaders instead of creating new ones; a loader that already holds data delivers it to
        // onLoadFinished again.
        loadData();
        super.onEventsDataUpdated();
    }

    private void loadData() {
        loadTopLevelEventData();
        loadCurrentEventData();
    }

    /**
     * Initializes loader which will load tap details for event chosen from
     * hierarchical list.
     */
    private void loadCurrentEventData() {
        getLoaderManager().initLoader(CURRENT_EVENT_DATA_LOADER_ID, null, this);
    }

    /**
     * Initializes loader which will load currently shown top level event's data
     * and update it if necessary.
     */
    private void loadTopLevelEventData() {
        getLoaderManager().initLoader(TOP_LEVEL_EVENT_DATA_LOADER_ID, null, this);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_event_details;
    }

    @Override
    protected long getCurrentEventDbId() {
        // Requires the start intent to carry CURRENT_EVENT_INFO, as forEvent always puts it.
        return currentEventInfo.dbId;
    }

    /**
     * Creates loaders for current and top level event's data.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Id 2 gives a loader for the current event's dbId. Id 3 gives a loader for the top-level
        // dbId, which is the same row when no parent was passed.
        if (id == CURRENT_EVENT_DATA_LOADER_ID) {
            return new SingleEventCursorLoader(getApplicationContext(), getCurrentEventDbId());
        } else if (id == TOP_LEVEL_EVENT_DATA_LOADER_ID) {
            return new SingleEventCursorLoader(getApplicationContext(),
                getTopLevelParentEventCompactInfo().dbId);
        } else {
            return super.onCreateLoader(id, args);
        }
    }

    /**
     * Hides data for current event if it's not yet received.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // While the current event's data is being reloaded, the spinner is shown and the details
        // are hidden until onLoadFinished swaps them back.
        if (loader.getId() == CURRENT_EVENT_DATA_LOADER_ID) {
            eventDataIsLoadingProgressBar.setVisibility(View.VISIBLE);
            eventDetailsLayout.setVisibility(View.INVISIBLE);
        } else if (loader.getId() == TOP_LEVEL_EVENT_DATA_LOADER_ID) {
            // nothing to reset for the top level event loader
        } else {
            super.onLoaderReset(loader);
        }
    }

    /**
     * Updates UI with loaded data or finishes current activity and starts
     * 'EventsListActivty' because even shown in this activity does not exists
     * anymore.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == CURRENT_EVENT_DATA_LOADER_ID) {

            // A null or empty cursor means the event's row no longer exists, so the screen is
            // replaced by the events list. The spinner is still hidden and the details shown in
            // both branches.
            if (cursorHasData(data)) {
                updateUiWithDateFromCursor(data, this);
            } else {
                finishCurrentAndStartRootEventListActivity();
            }
            eventDataIsLoadingProgressBar.setVisibility(View.INVISIBLE);
            eventDetailsLayout.setVisibility(View.VISIBLE);
        } else if (loader.getId() == TOP_LEVEL_EVENT_DATA_LOADER_ID) {

            // The top-level row only decides whether children must be refetched; its fields are
            // never shown in the header.
            if (cursorHasData(data)) {
                checkTopLevelEventServerUpdateTimeAndReLoadChildEventInfoIfNeeded(
                    getEventFromFirstRowOfCursor(data));
            } else {
                finishCurrentAndStartRootEventListActivity();
            }
        } else {
            // Any other id belongs to the inherited events list. The action layout is visible only
            // when that list has rows: 0 rows gives GONE, 3 rows gives VISIBLE.
            if (data.getCount() > 0) {
                actionLayout.setVisibility(View.VISIBLE);
            }
            else {
                actionLayout.setVisibility(View.GONE);
            }
            super.onLoadFinished(loader, data);
        }
    }

    private void finishCurrentAndStartRootEventListActivity() {
        // The events list is started before this activity finishes, so the user lands there rather
        // than on whatever was below.
        startActivity(EventsListActivity.getStartIntent(this));
        finish();
    }

    /**
     * If server data was not already loaded for currently shown event then
     * start child events laoding. Otherwise just dismiss data loading progress
     * dialog.
     */
    private void checkTopLevelEventServerUpdateTimeAndReLoadChildEventInfoIfNeeded(
        Event currentTopLevelEvent) {
        // Children are refetched only when the top-level event's lastServerUpdateTimeMillis is
        // strictly earlier than the stored last update time. For example, 1000 against 2000
        // refetches, while 2000 against 2000 just hides the dialog.
        if (currentTopLevelEvent.lastServerUpdateTimeMillis < GolemApplication.getPreferences()
            .getLastUpdateTimeInMillis()) {
            // The empty-list view is hidden and isNoEventsShow cleared while children load; the
            // callbacks in startChildEventDataLoading set the flag back.
            noEvents.setVisibility(View.GONE);
            isNoEventsShow = false;
            showProgressDialog();
            startChildEventDataLoading();
        } else {
            hideProgressDialog();
        }
    }

    private boolean cursorHasData(Cursor cursor) {
        return cursor != null && cursor.getCount() > 0;
    }

    private void updateUiWithDateFromCursor(Cursor data, Context context) {

        Event event = getEventFromFirstRowOfCursor(data);

        // Taken from the current event's row; it switches hasSelectedEvents and
        // getSelectedEventsIds between list selection and the current event alone.
        hasChildren = event.hasChildren;

        eventTitleTextView.setText(EventRepresentationUtils.buildTitle(event));
        setTimeSinceByStartTimeInMillis(eventTimeSince, event.timeStartInMillis, event.timeUpInMillis);
        String latestUserMessage = EventRepresentationUtils.buildLatestUserMessage(event, context);
        String latestMonitorMessage =
            EventRepresentationUtils.buildLatestDetailedMonitorMessage(event);

        // The newer message is shown in the first text view
        TextView firstTextView = latestUserMessageTextView;
        TextView secondTextView = latestMonitorMessagTextView;

        // The message with the later timestamp goes into the first view. On a tie, such as both at
        // 500, the else branch puts the monitor message first.
        if (event.latestUserMessageTimeMillis > event.latestMonitorMessageTimeMillis) {
            TextViewUtils.hideTextViewIfTextIsEmptyOrSetTextIfTextDiffer(firstTextView,
                latestUserMessage);
            TextViewUtils.hideTextViewIfTextIsEmptyOrSetTextIfTextDiffer(secondTextView,
                latestMonitorMessage);
        } else {
            TextViewUtils.hideTextViewIfTextIsEmptyOrSetTextIfTextDiffer(firstTextView,
                latestMonitorMessage);
            TextViewUtils.hideTextViewIfTextIsEmptyOrSetTextIfTextDiffer(secondTextView,
                latestUserMessage);
        }

        eventType.setBackgroundResource(EventRepresentationUtils.getItemBackgroundResorceId(event));

        // An updateStatus matching none of the three values leaves both indicators as they were.
        if (event.updateStatus == EventUpdateStatus.UPDATE_NOT_STARTED.getValue()) {
            updateOperationIsInProgressProgressBar.setVisibility(View.INVISIBLE);
            eventDataLoadingFailedImageView.setVisibility(View.GONE);
        } else if (event.updateStatus == EventUpdateStatus.UPDATE_IN_PROGRESS.getValue()) {
            updateOperationIsInProgressProgressBar.setVisibility(View.VISIBLE);
            eventDataLoadingFailedImageView.setVisibility(View.GONE);
        } else if (event.updateStatus == EventUpdateStatus.UPDATE_FAILED.getValue()) {
            updateOperationIsInProgressProgressBar.setVisibility(View.INVISIBLE);
            eventDataLoadingFailedImageView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(event.lastServerUpdateErrorMessage)) {
            lastErrorTextView.setVisibility(View.GONE);
        } else {
            lastErrorTextView.setText(event.lastServerUpdateErrorMessage);
            lastErrorTextView.setVisibility(View.VISIBLE);
        }

        showErrorMessageForEventIfAny(event);
    }

    private Event getEventFromFirstRowOfCursor(Cursor cursor) {
        Event event;

        if (!cursor.moveToFirst() && Log.isWarningEnabled(LOG_TAG)) {
            Log.w(LOG_TAG, "In getEventFromCursor(): " + "Cursor is emtpy");
            event = new Event();
        } else {
            // The factory picks a column mapper for this cursor, and EventFactory builds the Event
            // from the row the cursor is positioned on.
            EventCursorColumnsMapper cursorColumnsMapper = getCursorColumnsMapper(cursor);
            event = EventFactory.fromCursorWithMapper(cursor, cursorColumnsMapper);
        }
        return event;
    }

    private void showErrorMessageForEventIfAny(Event event) {
        if (TextUtils.isEmpty(event.lastServerUpdateErrorMessage)) {
            hideErrorMessage();
        } else {
            showErrorMessage(event.lastServerUpdateErrorMessage);
        }
    }

    private void showErrorMessage(String errorMessage) {
        lastErrorTextView.setText(errorMessage);
        lastErrorTextView.setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage() {
        lastErrorTextView.setVisibility(View.GONE);
    }

    /**
     * @return Creates event data mapper by passed cursor.
     */
    private EventCursorColumnsMapper getCursorColumnsMapper(Cursor cursor) {
        return EventCursorColumnsMapperFactory.getMapperForCursor(cursor);
    }

    @Override
    public void onServerDataUpdated() {
        // Root events are refreshed first, and only after that succeeds are this hierarchy's
        // children fetched again. On failure, only the list spinner is hidden and the list is
        // shown.
        GolemApplication.getServiceHelper().getRootEvents(
            new ReAuthorizableOperationCompletitionListener(this) {

                @Override
                public void onSuccessfullyCompleted() {
                    startChildEventDataLoading();
                }

                @Override
                public void onFailure(String errorMessage) {
                    NotificationUtils.showApplicationErrorNotification(EventDetailsActivity.this,
                        errorMessage);
                    eventsLoadingIsInProgress.setVisibility(View.GONE);
                    eventsListView.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * May occur on UI thread only
     */
    @Override
    public void onBackPressed() {
        // Only finishes the activity; this also runs when the progress dialog is cancelled.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed so it does not outlive the activity's window, and both loaders
        // created by this class are destroyed.
        hideProgressDialog();
        getLoaderManager().destroyLoader(CURRENT_EVENT_DATA_LOADER_ID);
        getLoaderManager().destroyLoader(TOP_LEVEL_EVENT_DATA_LOADER_ID);
        super.onDestroy();
    }

    /**
     * Initiates action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.ic_ab_back_holo_dark);
        // The title is left empty because onCreateOptionsMenu shows the event name in a custom
        // action view.
        actionBar.setTitle("");
        actionBar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for onKeyUp. selectAllCheckBox is created only here and handed to the adapter, so
        // it stays null until the menu has been built.
        this.menu = menu;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.action_bar_details, menu);

        MenuItem title = menu.findItem(R.id.title);
        title.setActionView(R.layout.event_details_title);

        TextView titleView = (TextView) title.getActionView().findViewById(R.id.titleView);
        titleView.setText(eventName);
        titleView.setSelected(true);

        MenuItem checkboxItem = menu.findItem(R.id.selectAllCheckbox);
        checkboxItem.setActionView(R.layout.checkbox_view);

        selectAllCheckBox =
            (CheckBox) checkboxItem.getActionView().findViewById(R.id.selectAll);

        eventsCursorAdapter.setSelectAllCheckBox(selectAllCheckBox);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.selectAll:
                // Tapping the menu item flips the checkbox exactly as tapping the box would.
                selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
                break;
            case R.id.submenu:
                updateMenuItems(selectAllCheckBox);
                break;
            case R.id.showYellows:
                // Each filter item flips one stored preference and then reloads the events list so
                // the new filter applies.
                GolemApplication.getPreferences().setFilterWarnings(
                    !GolemApplication.getPreferences().getFilterWarnings());
                reloadEventsData();
                break;
            case R.id.hideReds:
                GolemApplication.getPreferences().setFilterWithDowntimeAndMarked(
                    !GolemApplication.getPreferences().getFilterWithDowntimeAndMarked());
                reloadEventsData();
                break;
            case R.id.filterResponsible:
                GolemApplication.getPreferences().setFilterWithActiveResponsible(
                    !GolemApplication.getPreferences().getFilterWithActiveResponsible());
                reloadEventsData();
                break;
            case R.id.settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.logout:
                AlertHelper.showLogoutConfirmationAlert(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void setTimeSinceByStartTimeInMillis(TextView timeTextView, long timeStartInMillis, long timeUpInMillis) {
        // Builds the text "<time since start> / <time since up>" and calls setText only when it
        // differs from the view's current text.
        String timeSince = TimeSinceUtils.buildTimeSinceForStartTimeInMillisTillNow(timeStartInMillis);
        String timeSinceUp = TimeSinceUtils.buildTimeSinceForStartTimeInMillisTillNow(timeUpInMillis);
        String time = timeSince + " / " + timeSinceUp;

        if (!time.equals(timeTextView.getText())) {
            timeTextView.setText(time);
        }
    }

    /**
     * Makes the quick action button and divider visible again after the click listener hid them.
     */
    public void updateProgress() {
        quickActionButtonDivider.setVisibility(View.VISIBLE);
        quickActionButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        // The menu key opens the submenu item directly. This depends on menu having been set in
        // onCreateOptionsMenu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            MenuItem subMenu = menu.findItem(R.id.submenu);
            menu.performIdentifierAction(subMenu.getItemId(), 0);
        } else
            handled = super.onKeyUp(keyCode, event);

        return handled;
    }

    private void addHeader() {
        // Inflated with a null root because the view is attached later as a list header, not as a
        // child of a parent layout.
        View headerview =
            getLayoutInflater().inflate(R.layout.activity_event_details_header, null);

        eventDataIsLoadingProgressBar =
            (ProgressBar) headerview.findViewById(R.id.eventDataIsLoadingProgressBar);
        eventDetailsLayout = headerview.findViewById(R.id.eventDetailsLayout);

        // event type

        eventType = headerview.findViewById(R.id.eventType);
        eventTimeSince = (TextView) headerview.findViewById(R.id.timeSinceTextView);
        eventTitleTextView = (TextView) headerview.findViewById(R.id.eventDescriptionTextView);
        latestUserMessageTextView = (TextView) headerview.findViewById(R.id.latestUserMessageTextView);
        latestMonitorMessagTextView = (TextView) headerview.findViewById(R.id.latestMonitorMessageTextView);

        lastErrorTextView = (TextView) headerview.findViewById(R.id.lastErrorTextView);

        quickActionButtonDivider = headerview.findViewById(R.id.quickActionButtonDivider);
        quickActionButton = (Button) headerview.findViewById(R.id.quickActionButton);
        quickActionButton.setOnClickListener(quickActionOnClickListener);

        eventDataLoadingFailedImageView = (ImageView) headerview.findViewById(R.id.errorImageView);
        updateOperationIsInProgressProgressBar =
            (ProgressBar) headerview.findViewById(R.id.updateOperationProgressBar);
        
        // Added as a header that cannot be selected, so the details scroll together with the
        // children list.
        eventsListView.addHeaderView(headerview, "", false);
    }
}
