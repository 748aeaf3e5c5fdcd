/*
 * Converts extra data to and from JSON of the form {"extra_data": {key: {"val": value, "time":
 * seconds}}}. serialize walks the store's keys through getEntry. deserialize rebuilds each entry
 * through AuthHelper.createAccountData and wraps the resulting map with
 * AuthHelper.createAccountDataFromMap. JSON errors in either direction are rethrown as
 * SerializationException carrying the original message.
 */
package com.yandex.auth.data.impl;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.data.DataSerializer;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.util.AuthUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra data JSON serializer/hydrator. Each key is stored under "extra_data" as an object with
 * its value and timestamp.
 *
 */
public class JsonSerializer extends DataSerializer
{
    static {
        AuthUtils.getClassName(JsonSerializer.class);
    }

    /**
     * Serialize extra data to JSON.
     *
     * @return serialized json data
     */
    @Override
    public final String serialize(final ExtraDataBase data) throws SerializationException
    {
        final JSONObject json = new JSONObject();
        final JSONObject extra = new JSONObject();

        try {
            for (String k : data.getKeySet()) {
                // Keys whose entry is null are skipped, so they do not appear in the output at
                // all.
                ExtraDataBase.ValueEntry entry = data.getEntry(k);
                if (entry != null) {
                    JSONObject value = new JSONObject();
                    // A null value leaves out "val"; deserialize reads that key back with a null
                    // value.
                    value.put("val", entry.getValue());
                    value.put("time", entry.getTime());
                    extra.put(k, value);
                }
            }

            json.put("extra_data", extra);
            return json.toString();
        } catch (JSONException e) {
            throw new SerializationException(e.toString());
        }
    }

    @Override
    public final ExtraDataBase deserialize(final String serialized) throws SerializationException
    {

        Map<String, ExtraDataBase.ValueEntry> storage = new HashMap<String, ExtraDataBase.ValueEntry>();

        try {
            JSONObject json = new JSONObject(serialized);

            // Input without "extra_data" is not an error; it yields an empty store.
            if (json.has("extra_data")) {
                JSONObject extra = json.getJSONObject("extra_data");

                JSONArray names = extra.names();
                // names() returns null for an empty object, so an empty list is used and the loop
                // does nothing.
                if (names == null) {
                    names = new JSONArray();
                }

                for (int i = 0; i < names.length(); i++) {
                    final String parName = names.getString(i);
                    // Every key must map to a JSON object; any other type throws JSONException,
                    // which ends the whole deserialization.
                    final JSONObject parObj = extra.getJSONObject(parName);

                    // A missing or null "val" is read back as a null value.
                    final String value = parObj.isNull("val") ? null : parObj.getString("val");
                    // A missing "time" defaults to 0, so any entry with a real timestamp wins when
                    // the two are merged.
                    final long time = parObj.has("time") ? parObj.getLong("time") : 0L;

                    storage.put(parName, AuthHelper.createAccountData(time, value));
                }
            }
        } catch (JSONException e) {
            throw new SerializationException(e.toString());
        }

        return AuthHelper.createAccountDataFromMap(storage);
    }

    @Override
    public final String getCode()
    {
        // The code must be four characters and start with '@'. MapExtraData.serialize checks this
        // and puts the code in front of the JSON.
        return "@jsn";
    }
}
