/*
 * Key for looking up error messages by HTTP status, error code and an optional description, where
 * a null description acts as a wildcard.
 */
package com.yandex.auth.authenticator.request;

import com.yandex.auth.util.AuthUtils;

public final class ErrorKey {

    private int status;
    private String error;
    private String description;


    public ErrorKey(int status, String error, String description) {
        this.status = status;
        this.error = error;
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ErrorKey errorKey = (ErrorKey) o;

        if (status != errorKey.status) return false;
        if (!AuthUtils.equalsNullable(error, errorKey.error)) return false;
        // A missing description on either side matches any description
        if (description != null && errorKey.description != null) {
            if (!description.equals(errorKey.description)) return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Description is left out of the hash because equals can match keys with differing
        // descriptions. Including it would put such equal keys in different HashMap buckets.
        int result = status;
        result = 31 * result + (error != null ? error.hashCode() : 0);
        return result;
    }
}
