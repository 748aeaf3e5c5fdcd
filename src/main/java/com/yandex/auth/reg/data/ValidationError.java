/*
 * One server-reported problem with its code, message and target field. It also has an optional
 * localizedMessage that, once set, replaces the text shown to the user.
 */
package com.yandex.auth.reg.data;

import com.yandex.auth.util.AuthUtils;

public final class ValidationError {

    public String code;
    public String message;
    public String field;
    public String localizedMessage;

    public ValidationError(String code, String message, String field) {
        this.code = code;
        this.message = message;
        this.field = field;
    }

    public final String getDisplayMessage() {
        // Falls back to the server message while no localized text has been set.
        return (localizedMessage != null) ? localizedMessage : message;
    }

    @Override
    public final String toString() {
        return String.format("Code: %s, Message: %s, Field: %s", code, message, field);
    }

    @Override
    @SuppressWarnings({"SimplifiableIfStatement"})
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check matches instanceof here because the class is final.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ValidationError error = (ValidationError) o;

        if (!AuthUtils.equalsNullable(code, error.code)) {
            return false;
        }
        if (!AuthUtils.equalsNullable(message, error.message)) {
            return false;
        }
        if (!AuthUtils.equalsNullable(field, error.field)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields as equals, with null counting as 0 and a multiplier of 31.
        // Errors that are equal therefore hash alike, e.g. when used as set members or map keys.
        int result = (code != null ? code.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (field != null ? field.hashCode() : 0);
        return result;
    }
}
