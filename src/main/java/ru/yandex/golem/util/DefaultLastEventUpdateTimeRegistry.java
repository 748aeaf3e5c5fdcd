/*
 * In-memory registry of the latest time each event id was marked updated. Every query or mark
 * first drops entries older than five minutes by wall clock, so an event marked earlier than that
 * reports not updated. Access is synchronized on the instance.
 */
package ru.yandex.golem.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultLastEventUpdateTimeRegistry implements LastEventUpdateTimeRegistry {

    private final HashMap<String, Long> updateTime = new HashMap<String, Long>();

    @Override
    public synchronized boolean wasUpdatedSinceTime(String eventId, long timeSinceInMillis) {
        removeOldInfo(buildMinTimeToLeave());
        Long lastUpdateTime = updateTime.get(eventId);
        // Strictly later: an entry equal to timeSinceInMillis counts as not updated.
        return lastUpdateTime != null && lastUpdateTime > timeSinceInMillis;
    }

    @Override
    public synchronized void markUpdated(List<String> eventIds, long timeInMillis) {
        removeOldInfo(buildMinTimeToLeave());
        if (eventIds != null && !eventIds.isEmpty()) {
            for (String eventId : eventIds) {
                Long eventUpdateTime = updateTime.get(eventId);
                // Keeps the later of the two times, so marking 1000 after 2000 leaves 2000.
                long newUpdateTime = eventUpdateTime == null ? timeInMillis : Math.max(eventUpdateTime, timeInMillis);
                updateTime.put(eventId, newUpdateTime);
            }
        }
    }

    private void removeOldInfo(long minTimeToLeave) {
        Iterator<Map.Entry<String, Long>> it = updateTime.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() < minTimeToLeave) {
                it.remove();
            }
        }
    }

    // entries are kept for five minutes
    private long buildMinTimeToLeave() {
        return System.currentTimeMillis() - 5 * 60 * 1000L;
    }

}
