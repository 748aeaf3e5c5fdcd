/*
 * Holds one extra-data value together with its timestamp, and merges entries by keeping whichever
 * has the later time. The value may be null, and equals, hashCode and toString all allow for that.
 */
package com.yandex.auth.data.impl;

import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.data.ExtraDataBase.ValueEntry;

public final class ExtraValue implements ExtraDataBase.ValueEntry
{
    private String value;
    private long time;

    public ExtraValue(long time, String value)
    {
        this.time = time;
        this.value = value;
    }

    @Override
    public final String getValue()
    {
        return value;
    }

    @Override
    public final long getTime()
    {
        return time;
    }

    @Override
    public final String toString()
    {
        return value;
    }

    /**
     * Only a strictly newer entry replaces both time and value; on a tie the current value stays.
     * For example, an entry at time 10 with "a" merged with time 12 "b" becomes 12 "b", but merged
     * with time 10 "c" it stays 10 "a".
     */
    @Override
    public final void merge(ValueEntry e)
    {
        if (e.getTime() > time) {
            time = e.getTime();
            value = e.getValue();
        }
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExtraValue value1 = (ExtraValue) o;

        // Two entries are equal only if both the timestamp and the value match, so the same value
        // stored at different times is not equal.
        if (time != value1.time) {
            return false;
        }
        if (value != null ? !value.equals(value1.value) : value1.value != null) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (int) (time ^ (time >>> 32));
        return result;
    }
}
