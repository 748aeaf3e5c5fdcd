/*
 * Base for registration-service responses: parseJson reads the top-level "status" field and sets
 * the inherited status to "ok" or "error". The status is left untouched when the field is missing
 * or holds any other value.
 */
package com.yandex.auth.reg.requests;

import com.yandex.auth.base.request.AuthResult;
import com.yandex.auth.reg.data.ValidationError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ответ на запрос сервиса регистрации.
 */
public abstract class ApiResponse extends AuthResult {

    public ApiResponse() {
        new ArrayList<ValidationError>();
    }

    /**
     * Установка полей из JSON-ответа.
     * @param js ответ, полученный от сервера в виде JSON
     */
    @Override
    public void parseJson(JSONObject js) throws JSONException {
        // A reply without "status" leaves the object exactly as it was.
        if (!js.has("status")) {
            return;
        }

        String status = js.getString("status");
        if (status.equals("ok")) {
            this.status = "ok";
        }

        if (status.equals("error")) {
            List<ValidationError> errors = new ArrayList<ValidationError>();

            if (js.has("errors")) {
                JSONArray jsErrors = js.getJSONArray("errors");

                // Each entry of "errors" must carry "code", "message" and "field". getString
                // throws JSONException if one is missing, and because the status is set after the
                // loop, that aborts parsing before the status becomes "error".
                for (int i = 0, l = jsErrors.length(); i < l; i++) {
                    JSONObject jsError = jsErrors.getJSONObject(i);
                    String code = jsError.getString("code");
                    String name = jsError.getString("message");
                    String detail = jsError.getString("field");
                    errors.add(new ValidationError(code, name, detail));
                }
            }

            this.status = "error";
        }
    }
}
