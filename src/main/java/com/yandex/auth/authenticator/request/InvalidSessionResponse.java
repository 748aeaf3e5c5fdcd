/*
 * Token reply parser that also recognises a 400 invalid_grant with description "Session not valid"
 * and reports it as invalid session.
 */
package com.yandex.auth.authenticator.request;

import java.util.Map;

public final class InvalidSessionResponse extends CookieResponse {

    @Override
    protected Map<ErrorKey, String> getErrorMessages() {
        Map<ErrorKey, String> errorMessages = super.getErrorMessages();
        errorMessages.put(
                new ErrorKey(400, "invalid_grant", "Session not valid"),
                "invalid session");
        return errorMessages;
    }
}
