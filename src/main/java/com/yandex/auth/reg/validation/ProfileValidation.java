/*
 * Checks the profile step. Last and first name, login and both passwords must be valid. Then
 * RegistrationPrefs.isQuestionRecovery on the given preferences decides whether the security
 * question id and answer, or the phone, must also be valid.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import com.yandex.auth.reg.RegistrationPrefs;

import java.util.Arrays;
import java.util.List;

public final class ProfileValidation extends Validator {

    private static final String[] fields = {
        "firstName",
        "lastName",
        "login",
        "password",
        "passwordRetype",
        "questionId",
        "questionAnswer",
        "questionCustom",
        "phone",
    };

    public ProfileValidation(Listener listener) {
        super(listener);
    }

    @Override
    public List<String> getFieldNames() {
        return Arrays.asList(fields);
    }

    @Override
    public boolean isSatisfied(SharedPreferences defaultPreferences) {
        // All eight states are read up front. Any name here that is missing from fields makes
        // findItem return null, and the lookup then throws.
        boolean isLnameValid = isFieldValid("lastName");
        boolean isFnameValid = isFieldValid("firstName");
        boolean isLoginValid = isFieldValid("login");
        boolean isPasswordValid = isFieldValid("password");
        boolean isPasswordRetypeValid = isFieldValid("passwordRetype");
        boolean isSecurityIdValid = isFieldValid("questionId");
        boolean isSecurityAnswerValid = isFieldValid("questionAnswer");
        boolean isPhoneValid = isFieldValid("phone");

        boolean result = isLnameValid
                       && isFnameValid
                       && isLoginValid
                       && isPasswordValid
                       && isPasswordRetypeValid;
        if (result) {
            // Either the security question or the phone is required
            if (RegistrationPrefs.isQuestionRecovery(defaultPreferences)) {
                // With question recovery on, an invalid phone does not matter. With it off, the
                // question id and answer are ignored and only the phone decides. In both cases the
                // outcome matters only if the first five checks passed.
                result = isSecurityIdValid && isSecurityAnswerValid;
            } else {
                result = isPhoneValid;
            }
        }
        return result;
    }
}
