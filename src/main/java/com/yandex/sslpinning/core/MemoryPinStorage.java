/*
 * Keeps string sets per type key in a ConcurrentHashMap and stamps each change with
 * System.currentTimeMillis. Reads return copies of the sets, while writes change the live sets.
 */
package com.yandex.sslpinning.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class MemoryPinStorage implements PinStorage {

    private Map<String, Set<String>> mData;
    private volatile AtomicLong mLastModified;

    public MemoryPinStorage() {
        mData = new ConcurrentHashMap<String, Set<String>>();
        mLastModified = new AtomicLong();
    }

    @Override
    public void addDefaultValues(String type, String[] values) {
        // Seeds only a type with no entry yet. Otherwise both the set and the timestamp stay as
        // they are.
        if (!mData.keySet().contains(type)) {
            mData.put(type, new HashSet<String>(Arrays.asList(values)));
            updateTime();
        }
    }

    @Override
    public Map<String, Set<String>> readAll() {
        Map<String, Set<String>> result = new HashMap<>();
        for (String type : mData.keySet()) {
            result.put(type, read(type));
        }
        return result;
    }

    @Override
    public void save(Map<String, Set<String>> typesMap) {
        // The new map holds the caller's set objects, not copies of them.
        mData = new ConcurrentHashMap<>(typesMap);
        updateTime();
    }

    @Override
    public Set<String> read(String type) {
        Set<String> result = mData.get(type);
        // Returns null for an unknown type, and otherwise a fresh HashSet the caller may change
        // freely.
        return result == null ? null : new HashSet<>(result);
    }

    @Override
    public boolean addItem(String type, String item) {
        Set<String> items = mData.get(type);
        if (items == null) {
            items = new HashSet<>();
            mData.put(type, items);
        }
        // The time is stamped even if the item is already present: adding "x" twice returns true,
        // then false, and both calls move the time.
        updateTime();
        return items.add(item);
    }

    @Override
    public boolean removeItem(String type, String item) {
        boolean result;
        Set<String> items = mData.get(type);
        // An unknown type gets no entry and no new timestamp.
        if (items == null) {
            result = false;
        } else {
            updateTime();
            result = items.remove(item);
        }
        return result;
    }

    @Override
    public void setItems(String type, Set<String> items) {
        mData.put(type, new HashSet<>(items));
        updateTime();
    }

    @Override
    public long getLastModified() {
        return mLastModified.get();
    }

    @Override
    public void updateLastModified() {
        updateTime();
    }

    private void updateTime() {
        mLastModified.set(System.currentTimeMillis());
    }

}
