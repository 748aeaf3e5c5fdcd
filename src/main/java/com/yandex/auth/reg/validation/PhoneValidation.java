/*
 * Validates a single field, phone: its result table holds only that entry, and the step is
 * satisfied once that entry's state is 1 (valid). The preferences argument is not read.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public final class PhoneValidation extends Validator {

    private static final String[] fields = {
        "phone",
    };

    public PhoneValidation(Listener listener) {
        super(listener);
    }

    @Override
    public List<String> getFieldNames() {
        return Arrays.asList(fields);
    }

    @Override
    public boolean isSatisfied(SharedPreferences defaultPreferences) {
        return isFieldValid("phone");
    }
}
