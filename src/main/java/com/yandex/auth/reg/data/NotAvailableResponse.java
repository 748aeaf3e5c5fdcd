/*
 * Keeps the "validation_errors" list of an "ok" reply and lets callers ask whether any entry
 * carries the "notavailable" code.
 */
package com.yandex.auth.reg.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class NotAvailableResponse extends ApiResponse {

    public List<ValidationError> validationErrors;

    @Override
    protected final void reset() {
        // Starts empty before each parse, so a non-ok or failed reply yields an empty list.
        validationErrors = new ArrayList<ValidationError>();
    }

    @Override
    protected final void parseBody() throws JSONException {
        validationErrors = parseErrors("validation_errors");
    }

    public final boolean hasNotAvailableError() {
        // A null list, before any parse, or an empty one gives false.
        if (validationErrors != null && !validationErrors.isEmpty()) {
            for (ValidationError validationError : validationErrors) {
                // Matches by exact code; the first match returns true.
                if (validationError.code.equals("notavailable")) {
                    return true;
                }
            }
        }
        return false;
    }
}
