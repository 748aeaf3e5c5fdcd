/*
 * Reads a phone number and validation errors from an "ok" reply, then post-processes two codes. A
 * "differentphonenumber" error is removed from the list, and its "value" replaces phoneNumber. A
 * "badphonenumber" error stays in the list and sets badPhoneNumber. hasErrors reports only what is
 * left after this filtering.
 */
package com.yandex.auth.reg.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public class PhoneResponse extends ApiResponse {

    public String phoneNumber;
    // Set to true only when a badphonenumber error is present.
    public boolean badPhoneNumber;
    public List<ValidationError> validationErrors;

    @Override
    protected final void reset() {
        // Starts empty before each parse, so a non-ok or failed reply gives hasErrors false.
        validationErrors = new ArrayList<ValidationError>();
    }

    @Override
    protected final void parseBody() throws JSONException {
        if (json.has("phone_number")) {
            phoneNumber = json.getString("phone_number");
        }

        validationErrors = parseErrors("validation_errors");

        for (Iterator<ValidationError> iterator = validationErrors.iterator(); iterator.hasNext(); ) {
            ValidationError err = iterator.next();
            if (err.code.equals("differentphonenumber")) {
                // Removing through the iterator avoids a ConcurrentModificationException from
                // changing the list while it is looped over.
                iterator.remove();

                // ValidationError has no value field, so the raw JSON array is scanned again. The
                // last matching entry with a "value" wins.
                JSONArray jsonErrors = json.getJSONArray("validation_errors");
                for (int i = 0, errorsNum = jsonErrors.length(); i < errorsNum; i++) {
                    final JSONObject jsonError = jsonErrors.getJSONObject(i);
                    String code = jsonError.getString("code");

                    if (code.equals("differentphonenumber") && jsonError.has("value")) {
                        phoneNumber = jsonError.getString("value");
                    }
                }
            } else if (err.code.equals("badphonenumber")) {
                badPhoneNumber = true;
            }
        }
    }


    public final boolean hasErrors() {
        return validationErrors != null && !validationErrors.isEmpty();
    }
}
