/*
 * Base for the registration validators. The constructor builds the result table from the
 * subclass's getFieldNames. setResult updates one entry and, on a real change, reports errors to
 * analytics and hands the shared results to the listener. Subclasses combine entry states in
 * isSatisfied.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.reg.data.ValidationError;

import java.util.List;

public abstract class Validator {

    public static interface Listener {
        public void onChanged(ValidationResults results);
    }

    public ValidationResults results;
    public abstract List<String> getFieldNames();
    public abstract boolean isSatisfied(SharedPreferences defaultPreferences);

    private Listener listener;

    public Validator(Listener listener) {
        // getFieldNames runs inside the superclass constructor, before subclass instance fields
        // are set. The subclasses here return a static array or null, which are already available
        // at this point.
        this.results = new ValidationResults(getFieldNames());
        this.listener = listener;
    }

    // Field states: 0 - unchecked, 1 - valid, 2 - error
    public final boolean isFieldValid(String fieldName) {
        FieldResult result = results.findItem(fieldName);
        return (result.state == 1);
    }

    public final void setState(String name, int state) {
        setResult(name, state, null, null);
    }

    public final void setResult(String name, int state, String errorCode, String errorDetails) {
        // The name must exist in results; otherwise findItem gives null and this line throws
        // before anything is changed.
        FieldResult result = results.findItem(name);
        int prevState = result.state;
        String prevErrorCode = result.errorCode;

        result.state = state;
        result.errorCode = errorCode;
        result.errorDetails = errorDetails;

        if (listener != null) {
            // Notifies only when the state changes, or when an error state repeats with a
            // different code. For example, 2/"x" followed by 2/"y" notifies, while 1 followed by 1
            // does not. With state 2, errorCode must be non-null because equals is called on it.
            // With no listener, nothing is reported to analytics either.
            if ((prevState != state)
                    || ((2 == state) && !errorCode.equals(prevErrorCode))) {
                if (2 == state) {
                    ValidationError error = new ValidationError(
                        errorCode,
                        errorCode,
                        name);
                    AnalyticsReporter.reportRegistrationError(error);
                }
                listener.onChanged(results);
            }
        }
    }

}
