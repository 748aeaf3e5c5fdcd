/*
 * Collects the login suggestions from a successful response body into a list of strings, and reset
 * swaps in a fresh empty list.
 */
package com.yandex.auth.reg.data;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Logins suggested for the entered names: the OK body's "suggestions" array.
 */
public final class ProfileResult extends ApiResponse {

    public List<String> suggestions = new ArrayList<String>();

    @Override
    protected final void reset() {
        suggestions = new ArrayList<String>();
    }

    @Override
    protected final void parseBody() throws JSONException {
        JSONArray array = json.optJSONArray("suggestions");
        // A missing or non-array "suggestions" value leaves the list as it was, and parsed entries
        // are appended to it rather than replacing it.
        for (int i = 0; array != null && i < array.length(); i++) {
            suggestions.add(array.getString(i));
        }
    }
}
