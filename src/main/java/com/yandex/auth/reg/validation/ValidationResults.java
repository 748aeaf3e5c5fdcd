/*
 * Keeps one FieldResult per field name, each created unchecked in the given order. Lookup by name
 * is linear, and toString joins the entries with spaces. It also builds string keys for a field's
 * state and error code.
 */
package com.yandex.auth.reg.validation;

import java.util.ArrayList;
import java.util.Collection;

public final class ValidationResults {

    public static final String stateKey(String name) {
        // For name "login" this yields validation.result.login.state, and errorCodeKey gives
        // validation.result.login.error.code.
        return "validation.result." + name
                + ".state";
    }

    public static final String errorCodeKey(String name) {
        return "validation.result." + name
                + ".error.code";
    }

    public Collection<FieldResult> items = new ArrayList<FieldResult>();

    public ValidationResults(Collection<String> fieldNames) {
        // A null collection leaves items empty. Duplicate names create duplicate entries, and
        // findItem only ever reaches the first of them.
        if (fieldNames != null) {
            for (String name : fieldNames) {
                items.add(new FieldResult(name));
            }
        }
    }

    public final FieldResult findItem(String name) {
        for (FieldResult i : items) {
            if (i.name.equals(name)) {
                return i;
            }
        }
        // Null means no entry has this name. Validator dereferences the result without checking,
        // so unknown names throw there.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (FieldResult item : items) {
            builder.append(item.toString()).append(" ");
        }
        return builder.toString();
    }
}
