/*
 * Keeps the list of active event ids in memory and mirrors it into preferences as one comma-joined
 * string. Reads are lazy: the first get parses the stored string, and later gets return the cached
 * list. Both public methods are synchronized on the instance.
 */
package ru.yandex.golem.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.golem.GolemApplication;

public class ActualEventsIdsSaver {

    private static final String DIVIDER = ",";

    private List<String> actualEventIds;

    public synchronized void saveActualEventsIds(List<String> actualEventIds) {
        // Copying means later changes to the caller's list don't reach the cache or the saved
        // string.
        this.actualEventIds = new ArrayList<String>(actualEventIds);
        saveInPreferences(this.actualEventIds);
    }

    public synchronized List<String> getActualEventsIds() {
        if (this.actualEventIds == null) {
            this.actualEventIds = loadFromPreferences();
        }
        // Returns the cached list itself, so changes a caller makes to it are not written to
        // preferences.
        return this.actualEventIds;
    }

    private List<String> loadFromPreferences() {
        ArrayList<String> ids = new ArrayList<String>();
        String idsAsString = GolemApplication.getPreferences().getActiveEventIdsString();
        // A missing or empty string gives an empty list; split drops trailing empty parts, so
        // "a,b," gives [a, b].
        if (!TextUtils.isEmpty(idsAsString)) {
            String[] parts = idsAsString.split(DIVIDER);
            if (parts != null) {
                for (String part : parts) {
                    ids.add(part);
                }
            }
        }

        return ids;
    }

    private void saveInPreferences(List<String> ids) {
        StringBuilder idsAsString = new StringBuilder();
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                if (idsAsString.length() > 0) {
                    idsAsString.append(DIVIDER);
                }
                idsAsString.append(id);
            }
        }
        GolemApplication.getPreferences().setActiveEventIdsString(idsAsString.toString());
    }

}
