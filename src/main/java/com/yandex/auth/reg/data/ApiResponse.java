/*
 * Turns a JSON API reply into a ResponseStatus plus data. parse reads the top-level "status" and
 * collects "errors" for an error reply. For an "ok" reply it calls the parseBody hook, where
 * subclasses read their fields from the shared json object. reset runs first so subclasses can
 * clear their fields. A JSONException from any step, including parseBody, ends in PARSE_ERROR with
 * the exception kept.
 */
package com.yandex.auth.reg.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse extends ResponseBase {

    /**
     * Top-level errors of an error reply; parse and setResult each put a new list here.
     */
    public List<ValidationError> errors;

    protected JSONObject json;

    @Override
    public final void setResult(ResponseStatus status, Exception exception) {
        setResultWithErrors(status, exception, new ArrayList<ValidationError>());
    }

    public final void setResultWithErrors(ResponseStatus status, Exception exception,
            List<ValidationError> errors) {
        this.status = status;
        this.exception = exception;
        this.errors = errors;
    }

    private String body;

    /**
     * {"status": "ok"} или {"status": "error", "errors": []}
     *
     * @param body тело ответа api
     */
    public final void parse(String body) {
        this.body = body;
        // Defaults are set before parsing so a reused instance keeps no earlier status or errors,
        // and subclasses clear their own state in reset.
        errors = new ArrayList<ValidationError>();
        status = ResponseStatus.UNDEF;
        reset();
        try {
            json = new JSONObject(this.body);
            String statusString = json.getString("status");

            if (statusString.equals("ok")) {
                status = ResponseStatus.OK;
            } else if (statusString.equals("error")) {
                errors = parseErrors("errors");
                // An error reply with a missing or empty errors array stays UNDEF, as does any
                // status other than ok or error.
                if (!errors.isEmpty()) {
                    status = ResponseStatus.ERROR;
                }
            }
            if (status == ResponseStatus.OK) {
                parseBody();
            }

        } catch (JSONException e) {
            exception = e;
            status = ResponseStatus.PARSE_ERROR;
        }
    }

    /**
     * Needs json already set by parse. A missing key gives an empty list, and each entry needs
     * string code, message and field or JSONException is thrown.
     */
    protected final List<ValidationError> parseErrors(String key) throws JSONException {
        List<ValidationError> list = new ArrayList<ValidationError>();
        if (json.has(key)) {
            JSONArray errorsJsons = json.getJSONArray(key);
            for (int i = 0, n = errorsJsons.length(); i < n; ++i) {
                JSONObject errJson = errorsJsons.getJSONObject(i);
                String code = errJson.getString("code");
                String message = errJson.getString("message");
                String field = errJson.getString("field");
                list.add(new ValidationError(code, message, field));
            }
        }
        return list;
    }

    protected void reset() {
    }

    protected void parseBody() throws JSONException {
    }

    @Override
    public String toString() {
        return (json != null) ? json.toString() : "data is null";
    }
}
