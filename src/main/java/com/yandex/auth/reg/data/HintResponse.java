/*
 * Reads validation errors from the "validation_errors" array of an "ok" reply; the list is empty
 * when that key is absent.
 */
package com.yandex.auth.reg.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public class HintResponse extends ApiResponse {

    public List<ValidationError> validationErrors;

    @Override
    protected final void reset() {
        // Starts empty before each parse, so a non-ok or failed reply leaves an empty list, not
        // null.
        validationErrors = new ArrayList<ValidationError>();
    }

    @Override
    protected final void parseBody() throws JSONException {
        validationErrors = parseErrors("validation_errors");

        // An absent hint key is skipped. A present one of the wrong type throws JSONException and
        // ends in PARSE_ERROR.
        if (json.has("hint_question_id")) {
            final int hintQuestionId = json.getInt("hint_question_id");
        }

        if (json.has("hint_question")) {
            final String hintQuestion = json.getString("hint_question");
        }

        if (json.has("hint_answer")) {
            final String hintAnswer = json.getString("hint_answer");
        }
    }
}
