/*
 * Callers add fields and then read pairs to build the request body.
 */
package com.yandex.auth.core;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The form fields of a request, in the order they are added.
 */
public class RequestParams {

    public final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

    public void add(String name, Object value) {
        // String.valueOf turns null into the text null: add("a", null) gives a=null. addOptional
        // skips it instead.
        pairs.add(new BasicNameValuePair(name, String.valueOf(value)));
    }

    /**
     * Adds the field only when it has a value.
     */
    public void addOptional(String name, Object value) {
        if (value != null) {
            add(name, value);
        }
    }

    @Override
    public String toString() {
        return pairs.toString();
    }
}
