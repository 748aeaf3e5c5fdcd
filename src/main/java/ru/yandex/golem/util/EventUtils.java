/*
 * Maps a list of compact event infos to their id strings in order, returning a new empty list for
 * null or empty input.
 */
package ru.yandex.golem.util;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.golem.activity.CompactEventInfo;

public class EventUtils {

    public static List<String> asListOfIds(List<CompactEventInfo> list) {
        List<String> result = new ArrayList<String>();
        if (list != null && !list.isEmpty()) {
            for (CompactEventInfo info : list) {
                result.add(info.id);
            }
        }
        return result;
    }

}
