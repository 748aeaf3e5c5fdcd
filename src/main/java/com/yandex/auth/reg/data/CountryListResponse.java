/*
 * Fills countries from the parsed json in array order. reset swaps in a fresh list, so parsing
 * again does not keep earlier entries.
 */
package com.yandex.auth.reg.data;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Countries suggested for the track, most likely first: the OK body's "countries" array.
 */
public final class CountryListResponse extends ApiResponse {

    public List<String> countries = new ArrayList<String>();

    @Override
    protected final void reset() {
        countries = new ArrayList<String>();
    }

    @Override
    protected final void parseBody() throws JSONException {
        // getJSONArray throws JSONException when countries is missing or not an array, so such a
        // body fails to parse.
        JSONArray array = json.getJSONArray("countries");
        for (int i = 0; i < array.length(); i++) {
            countries.add(array.getString(i));
        }
    }
}
