/*
 * Background task that writes a new update status and an optional status message for a list of
 * compact events through the application's content provider helper. Any exception from that write
 * is logged at error level and swallowed, not rethrown. A hook method then runs on the same
 * background thread whether or not the write succeeded.
 */
package ru.yandex.golem.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.activity.CompactEventInfo;
import ru.yandex.golem.db.EventUpdateStatus;
import ru.yandex.golem.util.Log;

public class SetEventsUpdateStatusTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = SetEventsUpdateStatusTask.class.getSimpleName();

    private final ArrayList<CompactEventInfo> events;
    private final EventUpdateStatus newStatus;
    private final String statusMessage;

    public SetEventsUpdateStatusTask(ArrayList<CompactEventInfo> events, EventUpdateStatus newStatus) {
        // A task built this way passes a null status message to the write.
        this(events, newStatus, null);
    }

    public SetEventsUpdateStatusTask(ArrayList<CompactEventInfo> events, EventUpdateStatus newStatus, String statusMessage) {
        this.events = events;
        this.newStatus = newStatus;
        this.statusMessage = statusMessage;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            GolemApplication.getContentProviderHelper().setEventsUpdateStatusAndLastUpdateMessage(events, newStatus, statusMessage);
        } catch (Exception e) {
            if (Log.isErrorEnabled(LOG_TAG)) {
                Log.e(LOG_TAG, "Got error while updating status of events: " + e.getMessage() + "[events = " + events + ", newStatus = " + newStatus + ", statusMessage = " + statusMessage + "]", e);
            }
        }
        // Called after the try/catch, so subclasses get it even when the write threw; it runs on
        // the worker thread, not the UI thread.
        postDoInBackgound();
        return null;
    }

    protected void postDoInBackgound() {
        // do nothing
    }

}
