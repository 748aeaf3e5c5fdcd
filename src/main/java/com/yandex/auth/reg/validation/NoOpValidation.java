/*
 * Validator with no fields. The null from getFieldNames gives an empty result table, and
 * isSatisfied always returns true.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import java.util.List;

public final class NoOpValidation extends Validator {

    public NoOpValidation(Listener listener) {
        super(listener);
    }

    @Override
    public List<String> getFieldNames() {
        return null;
    }

    @Override
    public boolean isSatisfied(SharedPreferences defaultPreferences) {
        return true;
    }
}
