/*
 * Token reply parser for the x-token exchange. It adds two invalid_grant cases to the base error
 * table: a missing xtoken grant scope and an expired token.
 */
package com.yandex.auth.authenticator.request;

import java.util.Map;

public final class OAuthTokenResponse extends CookieResponse {

    @Override
    protected Map<ErrorKey, String> getErrorMessages() {
        Map<ErrorKey, String> errorMessages = super.getErrorMessages();
        errorMessages.put(
                new ErrorKey(400, "invalid_grant", "No xtoken_grant_scope"),
                "no xtoken grant scope");
        errorMessages.put(
                new ErrorKey(400, "invalid_grant", "expired_token"),
                "expired token");
        return errorMessages;
    }
}
