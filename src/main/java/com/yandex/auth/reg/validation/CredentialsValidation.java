/*
 * Requires four fields, login, password, passwordRetype and phone, to each be in state 1 before
 * the step counts as satisfied. Preferences play no part in the decision.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public final class CredentialsValidation extends Validator {
    private static final String[] fields = {
        "login",
        "password",
        "passwordRetype",
        "phone"
    };

    public CredentialsValidation(Listener listener) {
        super(listener);
    }

    @Override
    public List<String> getFieldNames() {
        return Arrays.asList(fields);
    }

    @Override
    public boolean isSatisfied(SharedPreferences defaultPreferences) {
        // All four lookups run before they are combined. Each name must appear in fields,
        // otherwise findItem returns null and isFieldValid throws a NullPointerException.
        boolean isLoginValid = isFieldValid("login");
        boolean isPasswordValid = isFieldValid("password");
        boolean isPasswordRetypeValid = isFieldValid("passwordRetype");
        boolean isPhoneValid = isFieldValid("phone");
        return isLoginValid && isPasswordValid && isPasswordRetypeValid && isPhoneValid;
    }
}
