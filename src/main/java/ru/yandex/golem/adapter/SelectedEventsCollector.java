/*
 * Records which events are selected, keyed by event id, so an event stays selected across list
 * refreshes while its id stays the same. The map is static, so every instance shares one
 * selection. Selecting an id again keeps only the latest info, and getSelected returns a fresh
 * list of the stored infos.
 */
package ru.yandex.golem.adapter;

import java.util.ArrayList;
import java.util.HashMap;

import ru.yandex.golem.activity.CompactEventInfo;

public class SelectedEventsCollector {

    private static final HashMap<String, CompactEventInfo> selectedEvetns = new HashMap<String, CompactEventInfo>();

    public boolean isSelected(CompactEventInfo eventInfo) {
        return selectedEvetns.containsKey(eventInfo.id);
    }

    public void setSelected(CompactEventInfo eventInfo, boolean isSelected) {
        if (isSelected) {
            selectedEvetns.put(eventInfo.id, eventInfo);
        } else {
            selectedEvetns.remove(eventInfo.id);
        }
    }

    public ArrayList<CompactEventInfo> getSelected() {
        return new ArrayList<CompactEventInfo>(selectedEvetns.values());
    }

    public void clear() {
        selectedEvetns.clear();
    }

    public boolean isEmpty() {
        return selectedEvetns.isEmpty();
    }
}
