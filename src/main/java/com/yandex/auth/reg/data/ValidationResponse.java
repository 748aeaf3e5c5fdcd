/*
 * Splits an "ok" reply's checks into errors and warnings, each read from its own array. Either
 * list is empty when its key is missing.
 */
package com.yandex.auth.reg.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ValidationResponse extends ApiResponse {

    public List<ValidationError> validationErrors;
    public List<ValidationError> validationWarnings;

    @Override
    protected final void reset() {
        // Both lists start empty before each parse, so a non-ok or failed reply leaves them empty
        // rather than null.
        validationErrors = new ArrayList<ValidationError>();
        validationWarnings = new ArrayList<ValidationError>();
    }

    @Override
    protected final void parseBody() throws JSONException {
        validationErrors = parseErrors("validation_errors");
        validationWarnings = parseErrors("validation_warnings");
    }
}
