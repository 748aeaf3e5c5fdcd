/*
 * Holds a request's outcome status and exception; subclasses set them through setResult or
 * directly, and callers read them through the final getters.
 */
package com.yandex.auth.reg.data;

public class ResponseBase {

    protected ResponseStatus status;
    protected Exception exception;

    public final ResponseStatus getStatus() {
        return status;
    }

    public final Exception getException() {
        return exception;
    }

    protected ResponseBase() {
    }

    /**
     * Builds a result from a status known without parsing any body; the exception stays null.
     */
    public ResponseBase(ResponseStatus status) {
        setResult(status, null);
    }

    protected void setResult(ResponseStatus status, Exception exception) {
        this.status = status;
        this.exception = exception;
    }
}
