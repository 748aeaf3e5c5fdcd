/*
 * Keeps extra data as its raw serialized string and parses it through AuthHelper only when the
 * entries are first needed. Until then, serialize and toString hand back the raw string without
 * parsing it.
 */
package com.yandex.auth.data.impl;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.data.ExtraDataBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazy instantiated data extra storage. The raw data is deserialized on the first access to
 * the entries.
 *
 */
public final class LazyExtraData extends MapExtraData
{
    private ExtraDataBase data;
    private final String raw;

    public LazyExtraData(String raw)
    {
        super(new HashMap<String, ValueEntry>());
        this.raw = raw;
    }

    @Override
    public final Map<String, ValueEntry> getEntries()
    {
        // The first call parses the raw string, and every later call reuses the parsed store that
        // results.
        if (data == null) {
            synchronized (this) {
                data = AuthHelper.deserializeAccountData(raw);
            }
        }

        return data.getEntries();
    }

    @Override
    public final String serialize()
    {
        // If nothing has been read yet, the original string is returned unchanged and no round
        // trip through a serializer happens.
        return data == null ? raw : data.serialize();
    }

    @Override
    public final String toString()
    {
        return data == null ? raw : super.toString();
    }
}
