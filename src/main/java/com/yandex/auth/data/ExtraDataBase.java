package com.yandex.auth.data;

import com.yandex.auth.ExtraData;

import java.util.Map;
import java.util.Set;

/**
 * Internal data store which itself stores extra data (array) or additional info to accounts.
 *
 */
public abstract class ExtraDataBase implements ExtraData
{

    /**
     * Two extra data are equal when they contain the same key/value pairs.
     *
     * @param o object to check if its equal
     * @return true if both datastores have same key/value pairs
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }

        // Any subclass of ExtraDataBase can be equal to this one, so equality rests only on
        // key/value pairs and ignores the concrete type.
        if (!(o instanceof ExtraDataBase)) {
            return false;
        }

        ExtraData other = (ExtraData) o;
        Set<String> myKeys = getKeySet();
        Set<String> otherKeys = other.getKeySet();

        // Equal key counts plus every key of this side found on the other side with an equal value
        // means both sets hold the same keys. A null value on either side makes the stores
        // unequal.
        if (myKeys.size() == otherKeys.size()) {
            for (String key : myKeys) {
                String otherVal = other.get(key);
                if (otherVal == null || !otherVal.equals(get(key))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the raw entries, timestamps included, while equals compares only values. Two
        // stores that are equal but have different times can therefore hash differently.
        return getEntries() != null ? getEntries().hashCode() : 0;
    }

    /**
     * Get a value by its key
     *
     * @param key key to search value by
     * @return related value
     */
    public abstract ValueEntry getEntry(final String key);

    /**
     * @return entire RAW values set
     */
    public abstract Map<String, ValueEntry> getEntries();

    /**
     * Sync data between one and the second manually. Result data is inside this.
     *
     * @param other data to sync data
     */
    public abstract void sync(ExtraDataBase other);

    /**
     * Stores under a reserved internal key that public put rejects.
     */
    public abstract boolean putInternal(String key, String value);

    /**
     * Returns the serializer code followed by the payload. It may return null when serialization
     * fails.
     */
    public abstract String serialize();

    /**
     * Get internal key value
     *
     * @param key key
     * @return value
     */
    public abstract String getInternal(final String key);

    /**
     * Represents underlying data value.
     */
    public interface ValueEntry
    {
        /**
         * May be null.
         */
        String getValue();

        /**
         * Keeps whichever entry has the newer time. On a tie the current value stays.
         */
        void merge(ValueEntry e);

        /**
         * Time is in seconds, as set by MapExtraData when it stores an entry.
         */
        long getTime();
    }
}
