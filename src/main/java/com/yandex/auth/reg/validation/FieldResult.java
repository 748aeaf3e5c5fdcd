/*
 * Holds the mutable validation outcome of one named field. State is 0, 1 or 2, with an optional
 * error code and details, and it prints as name:stateName.
 */
package com.yandex.auth.reg.validation;

import android.util.SparseArray;

public final class FieldResult {
    public String name;
    public int state;
    public String errorCode;

    public String errorDetails;

    public FieldResult(String name) {
        this.name = name;
        this.state = 0;
        this.errorCode = null;
    }

    private static final SparseArray<String> STATE_NAMES = new SparseArray<String>();
    static {
        STATE_NAMES.put(0, "unchecked");
        STATE_NAMES.put(1, "valid");
        STATE_NAMES.put(2, "error");
    }

    @Override
    public String toString() {
        // A state outside 0 to 2 has no entry in the table, so SparseArray.get yields null and the
        // field prints as "login:null".
        return name + ":" + STATE_NAMES.get(state);
    }
}
