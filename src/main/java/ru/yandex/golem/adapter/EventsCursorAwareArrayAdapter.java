/*
 * Shows a list of events read from a database cursor and tracks which rows the user has ticked.
 * swapCursor turns each cursor row into an Event and a matching CompactEventInfo kept at the same
 * index, and getView binds a new or recycled row view from both. Selection lives in a
 * SelectedEventsCollector keyed by event id, driven by each row's checkbox and an optional
 * select-all checkbox, and survives recreation through SavedState in a Bundle. onTimerTick redraws
 * the elapsed-time text of every row view bound so far. The context must be a
 * BaseEventsListActivity, since checkbox changes call its showBottomButtons.
 */
package ru.yandex.golem.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.WeakHashMap;

import ru.yandex.golem.R;
import ru.yandex.golem.activity.ApplyQuickActionToEventListener;
import ru.yandex.golem.activity.BaseEventsListActivity;
import ru.yandex.golem.activity.CompactEventInfo;
import ru.yandex.golem.activity.EventDetailsActivity;
import ru.yandex.golem.db.EventUpdateStatus;
import ru.yandex.golem.model.Event;
import ru.yandex.golem.model.EventFactory;
import ru.yandex.golem.util.EventRepresentationUtils;
import ru.yandex.golem.util.Log;
import ru.yandex.golem.util.TextViewUtils;
import ru.yandex.golem.util.TimeSinceUtils;

public class EventsCursorAwareArrayAdapter
        extends ArrayAdapter<Event>
        implements CompoundButton.OnCheckedChangeListener,
                   PeriodicTimerListener {

    private static final String LOG_TAG = EventsCursorAwareArrayAdapter.class.getSimpleName();

    /**
     * Bundle key for the parcelled SavedState, built from the class name so it is unlikely to
     * clash with other keys stored in the same Bundle.
     */
    private static final String SAVED_STATE_TAG = EventsCursorAwareArrayAdapter.class.getName() + ".SavedState";

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final SelectedEventsCollector selectedEventsCollector;
    /**
     * CompactEventInfo for each event, filled by swapCursor at the same indexes as the adapter's
     * items; rows look theirs up by position, so it must be stored before rows are bound.
     */
    private ArrayList<CompactEventInfo> compactEventInfos;
    /**
     * Maps each row's time text view to the start and up times in millis it last showed;
     * onTimerTick redraws from it. Weak keys let views the list drops fall out of the map, and a
     * put on a recycled view replaces its old pair.
     */
    private WeakHashMap<TextView, Pair<Long, Long>> periodicallyUpdatableTextViews = new WeakHashMap<TextView, Pair<Long, Long>>();

    /**
     * Optional header checkbox set by setSelectAllCheckBox; null until then, and clearSelection
     * needs it set.
     */
    private CheckBox selectAllCheckBox;
    /**
     * Parent event passed on to the details screen opened from onClick.
     */
    private final CompactEventInfo topLevelParentEventInfo;
    /**
     * True when the most recent getView call was for the last position.
     */
    private boolean isLastItemShown = false;

    private ApplyQuickActionToEventListener applyQuickActionToEventListener;

    /**
     * The button's tag is the row's CompactEventInfo set in bindView; nothing happens when the tag
     * or the listener is null.
     */
    private View.OnClickListener quickActionOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            CompactEventInfo compactEventInfo = (CompactEventInfo) v.getTag();
            if (compactEventInfo != null && applyQuickActionToEventListener != null) {
                applyQuickActionToEventListener.apply(compactEventInfo);
            }

        }
    };

    public EventsCursorAwareArrayAdapter(Activity activity,
            CompactEventInfo topLevelParentEventInfo,
            ApplyQuickActionToEventListener applyQuickActionToEventListener) {
        // Resource id 0 is passed because getView inflates the row layout itself.
        super(activity, 0);
        this.layoutInflater = LayoutInflater.from(activity);
        this.selectedEventsCollector = new SelectedEventsCollector();
        this.context = activity;
        this.topLevelParentEventInfo = topLevelParentEventInfo;
        this.applyQuickActionToEventListener = applyQuickActionToEventListener;
    }


    public boolean isSelectionEmpty() {
        return selectedEventsCollector == null ? true : selectedEventsCollector.isEmpty();
    }

    public ArrayList<CompactEventInfo> getSelected() {
        return selectedEventsCollector == null ? new ArrayList<CompactEventInfo>() : selectedEventsCollector.getSelected();
    }

    /**
     * Rebuilds the selection from scratch with every row's info, so compactEventInfos must hold at
     * least getCount entries; rows sharing an id end up as one entry in the collector.
     */
    public void markAllItemsSelected() {
        selectedEventsCollector.clear();
        final int count = getCount();
        for (int position = 0; position < count; position++) {
            selectedEventsCollector.setSelected(getCompactInfoByEventPosition(position), true);
        }
    }

    private void unselectAllItems() {
        selectedEventsCollector.clear();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView(context, parent);
        }
        // Binding runs for new and recycled views alike, so everything bindView sets overwrites
        // what the previous row left.
        bindView(convertView, context, position);
        // Example: with 10 items, binding position 9 sets the flag and binding any of 0 to 8
        // clears it, so it reflects only the latest call.
        if (position == getCount() - 1) {
            isLastItemShown = true;
        } else {
            isLastItemShown = false;
        }
        return convertView;
    }

    /**
     * Needs setSelectAllCheckBox to have run first. Unchecking the header fires its listener,
     * which also clears and notifies; the explicit notify covers a header that was already
     * unchecked.
     */
    public void clearSelection() {
        selectedEventsCollector.clear();
        selectAllCheckBox.setChecked(false);
        notifyDataSetChanged();
    }

    private View newView(
            Context context,
            ViewGroup parent) {
        final View newView = layoutInflater.inflate(R.layout.events_listview_item, parent, false);
        // The holder caches child views so bindView does not search for them on every bind.
        final ViewsHolder holder = new ViewsHolder();
        holder.checkBox = (CheckBox) newView.findViewById(R.id.listviewItemCheckBox);
        holder.eventTitleTextView = (TextView) newView.findViewById(R.id.eventDescriptionTextView);
        holder.latestUserMessageTextView = (TextView) newView.findViewById(R.id.latestUserMessageTextView);
        holder.latestMonitorMessageTextView = (TextView) newView.findViewById(R.id.latestMonitorMessageTextView);
        holder.updateFailedImageView = (ImageView) newView.findViewById(R.id.updateFailedImageView);
        holder.updateIsInProgressProgressBar = (ProgressBar) newView.findViewById(R.id.updateIsInProgressProgressBar);
        holder.rootView = newView;
        holder.quickActionButton = (Button) newView.findViewById(R.id.quickActionButton);
        // One shared listener for every row; rows are told apart by the button's tag.
        holder.quickActionButton.setOnClickListener(quickActionOnClickListener);
        holder.timeSince = (TextView) newView.findViewById(R.id.timeSinceTextView);
        // Starting state matches UPDATE_NOT_STARTED until bindView applies the row's status.
        holder.updateFailedImageView.setVisibility(View.GONE);
        holder.updateIsInProgressProgressBar.setVisibility(View.INVISIBLE);

        newView.setTag(holder);

        // At this point the tag is the holder's empty placeholder info; bindView replaces it with
        // the row's own.
        holder.checkBox.setTag(holder.compactEventInfo);

        return newView;
    }

    private void bindView(View view, Context context, int position) {
        // Requires a view produced by newView, whose tag is a ViewsHolder.
        final ViewsHolder holder = (ViewsHolder) view.getTag();

        final Event event = getItem(position);
        // Holder, quick-action button and checkbox all share this one info object, so clicks and
        // checkbox changes refer to this row's event.
        holder.compactEventInfo = getCompactInfoByEventPosition(position);
        holder.quickActionButton.setTag(holder.compactEventInfo);

        String newEventTitleText = EventRepresentationUtils.buildTitleAndShrinkIfNeeded(event);
        // Text is written only when it differs; eventName keeps the text last written and is what
        // onClick passes to the details screen.
        if (!newEventTitleText.equals(holder.eventTitleTextView.getText())) {
            holder.eventTitleTextView.setText(newEventTitleText);
            holder.eventName = newEventTitleText;
        }

        bindLatestUserAndMonitorMessages(holder.latestUserMessageTextView,
                holder.latestMonitorMessageTextView, event);
        holder.rootView.setBackgroundResource(EventRepresentationUtils.getItemBackgroundResorceId(event));
        // Draws the times now and records them so later timer ticks keep this view current.
        setTimeSinceByStartTimeInMillis(holder.timeSince, event.timeStartInMillis, event.timeUpInMillis);
        periodicallyUpdatableTextViews.put(holder.timeSince, new Pair<Long, Long>(event.timeStartInMillis, event.timeUpInMillis));
        // In progress shows the spinner and hides the quick action, failed shows the error icon,
        // not started shows neither; any other status value leaves these views as the previous
        // binding set them.
        if (event.updateStatus == EventUpdateStatus.UPDATE_NOT_STARTED.getValue()) {
            holder.updateFailedImageView.setVisibility(View.GONE);
            holder.updateIsInProgressProgressBar.setVisibility(View.INVISIBLE);
            holder.quickActionButton.setVisibility(View.VISIBLE);
        } else if (event.updateStatus == EventUpdateStatus.UPDATE_IN_PROGRESS.getValue()) {
            holder.updateFailedImageView.setVisibility(View.GONE);
            holder.updateIsInProgressProgressBar.setVisibility(View.VISIBLE);
            holder.quickActionButton.setVisibility(View.INVISIBLE);
        } else if (event.updateStatus == EventUpdateStatus.UPDATE_FAILED.getValue()) {
            holder.updateFailedImageView.setVisibility(View.VISIBLE);
            holder.updateIsInProgressProgressBar.setVisibility(View.INVISIBLE);
            holder.quickActionButton.setVisibility(View.VISIBLE);
        }

        // The tag must be current before setChecked below, because a change there fires
        // onCheckedChanged, which reads the tag to know which event to select.
        holder.checkBox.setTag(holder.compactEventInfo);

        final boolean checkedState = selectedEventsCollector.isSelected(holder.compactEventInfo);
        // setChecked runs only when the state differs, so an unchanged row fires no selection
        // callback.
        if (checkedState != holder.checkBox.isChecked()) {
            holder.checkBox.setChecked(checkedState);
        }

        holder.checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Puts the newer message in the first view by comparing their times; on equal times the
     * monitor message goes first. Example: user time 2000 and monitor time 1500 put the user
     * message on top.
     */
    private void bindLatestUserAndMonitorMessages(
            TextView firstTextView,
            TextView secondTextView, Event event) {

        final String latestUserMessageText = EventRepresentationUtils.buildLatestUserMessageAndShrinkLengthIfNeeded(event, context);
        final String latestMonitorMessageText = EventRepresentationUtils.buildLatestMonitorMessageAndShrinkLengthIfNeeded(event);

        if (event.latestUserMessageTimeMillis > event.latestMonitorMessageTimeMillis) {
            TextViewUtils.compareTextViewTextAndSetIfDiffer(firstTextView, latestUserMessageText);
            TextViewUtils.compareTextViewTextAndSetIfDiffer(secondTextView, latestMonitorMessageText);
        } else {
            TextViewUtils.compareTextViewTextAndSetIfDiffer(firstTextView, latestMonitorMessageText);
            TextViewUtils.compareTextViewTextAndSetIfDiffer(secondTextView, latestUserMessageText);
        }

        // A view is made visible only when it ends up with text.
        if (firstTextView.getText().length() > 0) {
            firstTextView.setVisibility(View.VISIBLE);
        }
        if (secondTextView.getText().length() > 0) {
            secondTextView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The tag is the row's CompactEventInfo set in bindView. After updating the collector, the
     * activity is asked to show the bottom buttons when anything is selected and to hide them when
     * the selection is empty.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CompactEventInfo pair = (CompactEventInfo) buttonView.getTag();
        selectedEventsCollector.setSelected(pair, isChecked);
        ((BaseEventsListActivity) context).showBottomButtons(!selectedEventsCollector.isEmpty());
    }


    /**
     * Opens the details screen for a clicked row and expects a view tagged with a ViewsHolder. The
     * selection is cleared and the list redrawn before leaving, so no rows are ticked on return.
     */
    public void onClick(View v) {
        final ViewsHolder holder = (ViewsHolder) v.getTag();

        if (Log.isDebugEnabled(LOG_TAG)) {
            Log.d(LOG_TAG, "About to start event details activity [eventInfo = "
                    + (holder != null && holder.compactEventInfo != null ? holder.compactEventInfo : "null") + "]");
        }

        if (holder != null && holder.compactEventInfo != null) {
            selectedEventsCollector.clear();
            notifyDataSetChanged();
            context.startActivity(EventDetailsActivity.forEvent(context, holder.compactEventInfo, topLevelParentEventInfo, holder.eventName));
        }
    }

    /**
     * A null cursor empties the list and then the selection. Otherwise each row becomes an Event,
     * and the compact infos are stored before the items are replaced, so both lists line up by
     * index when select-all is reapplied and when rows are bound.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor == null) {
            clear();
            updateHeaderViewVisibilityAndItemsSelection();
        } else {
            final ArrayList<Event> newEvents = getAllEventsFromNotEmptyCursor(newCursor);

            // Notifications are held off so clear and addAll do not each redraw a half-updated
            // list; one notifyDataSetChanged follows at the end.
            setNotifyOnChange(false);

            storeCompactInfoForEvents(newEvents);
            replaceWithNewEventsList(newEvents);

            updateHeaderViewVisibilityAndItemsSelection();

            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }

    private ArrayList<Event> getAllEventsFromNotEmptyCursor(Cursor newCursor) {
        // Column positions are looked up once per cursor, not once per row.
        final EventCursorColumnsMapper cursorColumnsMapper = EventCursorColumnsMapperFactory
                .getMapperForCursor(newCursor);

        final ArrayList<Event> newEvents = new ArrayList<Event>(newCursor.getCount());
        // Moves the cursor from its first row to past its last. An empty cursor gives an empty
        // list, since moveToFirst fails and isAfterLast is then true.
        for (newCursor.moveToFirst(); !newCursor.isAfterLast(); newCursor.moveToNext()) {
            final Event newEvent = EventFactory.fromCursorWithMapper(newCursor, cursorColumnsMapper);
            newEvents.add(newEvent);
        }
        return newEvents;
    }

    private void storeCompactInfoForEvents(ArrayList<Event> newEvents) {
        // A new list each time, one entry per event in the same order.
        compactEventInfos = new ArrayList<CompactEventInfo>(newEvents.size());
        for (Event newEvent : newEvents) {
            compactEventInfos.add(EventFactory.getCompactEventInfoForEvent(newEvent));
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list stored by the last non-null
     * swapCursor.
     */
    private CompactEventInfo getCompactInfoByEventPosition(int position) {
        return compactEventInfos.get(position);
    }

    private void replaceWithNewEventsList(ArrayList<Event> newEvents) {
        clear();
        addAll(newEvents);
    }

    /**
     * Saves the select-all flag, false when no header checkbox is set, and the collector's list of
     * selected infos.
     */
    public void onSaveInstanceState(Bundle outState) {
        final SavedState savedState = new SavedState();
        savedState.selectAllChecked = selectAllCheckBox != null ? selectAllCheckBox.isChecked() : false;
        savedState.selectedEvents = selectedEventsCollector.getSelected();
        outState.putParcelable(SAVED_STATE_TAG, savedState);
    }

    /**
     * Order matters: checking the header runs its listener, which selects every current row, and
     * the saved events are then added on top, so saved events not in the current list stay
     * selected too.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        if (savedInstanceState.containsKey(SAVED_STATE_TAG)) {
            final SavedState savedState = (SavedState) savedInstanceState.getParcelable(SAVED_STATE_TAG);
            if (savedState != null) {
                if (selectAllCheckBox != null) {
                    selectAllCheckBox.setChecked(savedState.selectAllChecked);
                }
                if (savedState.selectedEvents != null) {
                    for (CompactEventInfo compactEventInfo : savedState.selectedEvents) {
                        selectedEventsCollector.setSelected(compactEventInfo, true);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Keeps the selection in step with new data: an empty list clears it, and a checked header
     * selects every row again, new rows included. Otherwise the selection is left unchanged.
     */
    private void updateHeaderViewVisibilityAndItemsSelection() {

        if (isEmpty()) {
            unselectAllItems();
        } else if (selectAllCheckBox != null && selectAllCheckBox.isChecked()) {
            markAllItemsSelected();
        }

    }

    /**
     * Driven by a periodic timer; recomputes the elapsed-time text of every tracked view from its
     * stored times.
     */
    @Override
    public void onTimerTick() {
        if (periodicallyUpdatableTextViews != null && !periodicallyUpdatableTextViews.isEmpty()) {
            try {
                for (Map.Entry<TextView, Pair<Long, Long>> pair : periodicallyUpdatableTextViews.entrySet()) {
                    // Skips entries whose view key is null.
                    if (pair.getKey() != null) {
                        TextView textView = pair.getKey();
                        long startTime = pair.getValue().first.longValue();
                        long upTime = pair.getValue().second.longValue();
                        setTimeSinceByStartTimeInMillis(textView, startTime, upTime);
                    }
                }
            } catch (ConcurrentModificationException cmEx) {
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Got ConcurrentModificationException while updating statuses: " + cmEx.getMessage(), cmEx);
                }
            }
        }
    }

    /**
     * True when nothing forces rows to stay selected: no header checkbox, or one that is
     * unchecked.
     */
    public boolean canUnckeckSelectedEvents() {
        return selectAllCheckBox == null || !selectAllCheckBox.isChecked();
    }

    /**
     * Renders two lines, time since start and time since the up time, each built by TimeSinceUtils
     * up to now; text is set only when the combined string changed.
     */
    private void setTimeSinceByStartTimeInMillis(TextView textView, long startTimeInMillis, long timeUpInMillis) {
        String timeStart = TimeSinceUtils.buildTimeSinceForStartTimeInMillisTillNow(startTimeInMillis);
        String timeUp = TimeSinceUtils.buildTimeSinceForStartTimeInMillisTillNow(timeUpInMillis);
        String timeStartAndUp = timeStart + "\n" + timeUp;
        if (!timeStartAndUp.equals(textView.getText())) {
            textView.setText(timeStartAndUp);
        }
    }

    /**
     * Keeps the header checkbox and attaches a listener that selects or unselects every row.
     */
    public void setSelectAllCheckBox(CheckBox selectAllCheckBox) {
        this.selectAllCheckBox = selectAllCheckBox;
        this.selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    markAllItemsSelected();
                } else {
                    unselectAllItems();
                }

                final BaseEventsListActivity activity = (BaseEventsListActivity) context;
                // Bottom buttons are updated only when the collector is non-empty after the
                // change.
                if (!selectedEventsCollector.isEmpty()) {
                    activity.showBottomButtons(isChecked);
                }

                // Redraws so each row's checkbox matches the new selection.
                EventsCursorAwareArrayAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public boolean isLastItemShown() {
        return isLastItemShown;
    }


    /**
     * Per-row cache of child views plus the bound event's info and title, stored as the row view's
     * tag.
     */
    private static final class ViewsHolder {
        private CheckBox checkBox;
        private TextView eventTitleTextView;
        private TextView latestUserMessageTextView;
        private TextView latestMonitorMessageTextView;
        private ImageView updateFailedImageView;
        private ProgressBar updateIsInProgressProgressBar;
        private View rootView;
        private Button quickActionButton;
        private TextView timeSince;
        /**
         * Placeholder until bindView sets the row's real info.
         */
        private CompactEventInfo compactEventInfo = new CompactEventInfo();
        private String eventName;
    }


    /**
     * Parcel layout: select-all flag as int 1 or 0, the count of selected events, then each
     * CompactEventInfo as written by its own writeToParcel. The reading constructor must follow
     * the same order.
     */
    static class SavedState implements Parcelable {
        boolean selectAllChecked;
        ArrayList<CompactEventInfo> selectedEvents = new ArrayList<CompactEventInfo>(1);

        public SavedState() {
        }

        /**
         * Example: a flag of 1 followed by a count of 2 reads back as selectAllChecked true and
         * two CompactEventInfo objects read one after the other.
         */
        public SavedState(Parcel in) {
            selectAllChecked = in.readInt() != 0;
            final int selectedEventsCnt = in.readInt();
            selectedEvents = new ArrayList<CompactEventInfo>(selectedEventsCnt);
            for (int i = 0; i < selectedEventsCnt; i++) {
                final CompactEventInfo compactEventInfo = new CompactEventInfo(in);
                selectedEvents.add(compactEventInfo);
            }
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(selectAllChecked ? 1 : 0);

            dest.writeInt(selectedEvents.size());
            for (int i = 0, count = selectedEvents.size(); i < count; ++i) {
                selectedEvents.get(i).writeToParcel(dest, flags);
            }
        }

        /**
         * Creator required by Parcelable so Bundle.getParcelable can rebuild the state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
