/*
 * Contract for recording when events were updated and asking whether one was updated after a given
 * time.
 */
package ru.yandex.golem.util;

import java.util.List;

public interface LastEventUpdateTimeRegistry {

    public boolean wasUpdatedSinceTime(String eventId, long timeSinceInMillis);

    public void markUpdated(List<String> ids, long timeInMillis);

}
