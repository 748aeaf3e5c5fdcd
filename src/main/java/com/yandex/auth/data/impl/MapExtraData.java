package com.yandex.auth.data.impl;

import android.support.annotation.NonNull;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.ExtraData;
import com.yandex.auth.data.DataSerializer;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.util.AuthUtils;

import java.util.Map;
import java.util.Set;

/**
 * Basic extra data representation. Just a map of key.vals.
 *
 */
public class MapExtraData extends ExtraDataBase
{
    static {
        // Result is discarded.
        AuthUtils.getClassName(ExtraData.class);
    }

    private final Map<String, ValueEntry> entries;

    public MapExtraData(@NonNull Map<String, ValueEntry> entries)
    {
        // The map is kept as given, not copied, so changes through this object show up in the
        // caller's map and the reverse.
        this.entries = entries;
    }

    @Override
    public String serialize()
    {
        String data = null;
        try {
            final DataSerializer serializator = new JsonSerializer();
            final String code = serializator.getCode();
            // The code is a prefix of the stored string. A fixed four-character form starting with
            // '@', as in "@jsn", lets a reader split the code from the payload.
            if (!code.startsWith("@")) {
                throw new DataSerializer.FormatException("Serializator code must start with '@'");
            }
            if (code.length() != 4) {
                throw new DataSerializer.FormatException("Serializator code must be length of 4");
            }

            // Result is "@jsn" followed by the JSON text.
            data = serializator.getCode() + serializator.serialize(this);
        } catch (DataSerializer.SerializationException e) {
            // Failure is swallowed, so callers get null instead of an exception.
            e.printStackTrace();
        }
        return data;

    }


    /**
     * Retrieve all keys from the map
     *
     * @return set with all known keys
     * @see ExtraData#getKeySet()
     */
    @Override
    public Set<String> getKeySet()
    {
        return getEntries().keySet();
    }

    /**
     * Get the raw value
     *
     * @param key key to search value by
     * @return raw value object (includes timestamp and value)
     * @see ExtraDataBase#getEntry(String)
     */
    @Override
    public final ValueEntry getEntry(String key)
    {
        return getEntries().get(key);
    }

    @Override
    public final void sync(ExtraDataBase other)
    {
        final Map<String, ValueEntry> entries1 = getEntries();
        // The built string is never used. Only the toString of other is evaluated.
        new StringBuilder("sync starts with size of ").append(entries1.size()).append(" with instance ").append(other);
        for (String key : other.getKeySet()) {
            final ValueEntry myVal = getEntry(key);
            final ValueEntry otherVal = other.getEntry(key);
            // Keys missing on this side adopt the other side's entry object itself, not a copy, so
            // both stores then share it.
            if (myVal == null) {
                entries1.put(key, otherVal);
                continue;
            }
            // Keys present on both sides keep the newer value by timestamp. Keys found only on
            // this side are never removed.
            myVal.merge(otherVal);
        }

        new StringBuilder("sync ended with ").append(entries1.size()).append(" elements ");
    }

    /**
     * Store an entry into the map
     *
     * @param key   key to store
     * @param value value to store
     * @return true if everything is fine
     * @see ExtraData#put(String, String)
     */
    private boolean storeEntry(final String key, final String value)
    {
        // Seconds, not milliseconds. For example, 1700000000123 ms becomes 1700000000. Two writes
        // within the same second have equal times, so merge will not pick between them.
        final long unixTime = System.currentTimeMillis() / 1000L;

        final ValueEntry entry = AuthHelper.createAccountData(unixTime, value);
        getEntries().put(key, entry);
        return true;
    }

    @Override
    public final boolean putInternal(String key, String value)
    {
        return storeEntry(prefixKey(key), value);
    }

    @Override
    public final String getInternal(String key)
    {
        return get(prefixKey(key));
    }

    /**
     * The "_" prefix keeps internal keys apart from public ones, which put rejects when they start
     * with "_".
     */
    private static final String prefixKey(String key)
    {
        return "_" + key;
    }

    /**
     * Return value in the map by key
     *
     * @param key key to search value by
     * @return value or null if not in the extra data
     */
    @Override
    public String get(String key)
    {
        // A key whose value is null and a missing key both yield null.
        if (getEntries().containsKey(key)) {
            return getEntries().get(key).getValue();
        }
        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, ValueEntry> entry : getEntries().entrySet()) {
            // Output keeps a trailing ", " and is empty when there are no entries.
            sb.append(entry.getKey() + ":" + entry.getValue().toString());
            sb.append(", ");
        }

        return sb.toString();
    }

    /**
     * Add a new key with value
     *
     * @param key   key to add/change
     * @param value value for a key
     * @return true if everything is okay
     */
    @Override
    public boolean put(String key, String value)
    {
        // Throws NullPointerException on a null key. Keys starting with "_" are reserved for
        // putInternal.
        if (key.startsWith("_")) {
            throw new IllegalStateException("Invalid key " + key + ". Keys with prefix _ are not allowed. ");
        }

        return storeEntry(key, value);
    }

    /**
     * @return internal data structure to store values
     */
    @Override
    public Map<String, ValueEntry> getEntries()
    {
        return entries;
    }

}
