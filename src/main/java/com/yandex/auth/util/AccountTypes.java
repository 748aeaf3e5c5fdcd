/*
 * Translates error strings into numeric codes and into localized message text. Two static maps,
 * filled once when the class loads, drive every lookup: errorCodes gives a number for each known
 * error string, and errorMessages gives a string resource id. A string that is not in a map falls
 * back to code 103 or to the generic unknown-error resource. Message lookup reads resources
 * through the AppContext singleton, so it blocks until that singleton has been initialized.
 */
package com.yandex.auth.util;

import com.yandex.auth.R;
import com.yandex.auth.external.requests.ExternalAuthResult;

import java.util.HashMap;
import java.util.Map;

public final class AccountTypes {

    /**
     * Keys are the exact, case-sensitive error strings; a string is found only if it matches one
     * of these keys.
     */
    private static Map<String, Integer> errorCodes = new HashMap<String, Integer>();
    private static Map<String, Integer> errorMessages = new HashMap<String, Integer>();

    static {
        errorCodes.put("ok", 0);
        errorCodes.put("network", 3);
        errorCodes.put("ssl_pinning", 101);
        errorCodes.put("server", 102);
        errorCodes.put("parse", 100);
        errorCodes.put("unknown", 103);
        errorCodes.put("client not found", 200);
        errorCodes.put("wrong client secret", 201);
        errorCodes.put("blocked client", 202);
        errorCodes.put("unauthorized client", 203);
        errorCodes.put("invalid scope", 204);
        errorCodes.put("invalid credentials", 300);
        errorCodes.put("captcha required", 301);
        errorCodes.put("wrong captcha", 302);
        errorCodes.put("too many login failures", 303);
        errorCodes.put("expired password", 304);
        errorCodes.put("password change required", 305);
        errorCodes.put("expired token", 400);
        errorCodes.put("no identifiers", 401);
        errorCodes.put("subscription not allowed", 500);
        errorCodes.put("requires account with login", 501);
        errorCodes.put("requires account with password", 502);
        errorCodes.put("staff login occupied", 503);
        errorCodes.put("staff login invalid", 504);
        errorCodes.put("blackbox failed", 505);

        // Replaces the map built at the field declaration with a new empty one before it is
        // filled.
        errorMessages = new HashMap<String, Integer>();
        errorMessages.put("parse", R.string.reg_error_parse);
        // Server and parse failures show the same text.
        errorMessages.put("server", R.string.reg_error_parse);
        errorMessages.put("network", R.string.login_network_error);
        errorMessages.put("invalid credentials", R.string.login_incorrect_password);
        errorMessages.put("client not found", R.string.auth_error_invalid_client);
        errorMessages.put("too many login failures", R.string.auth_error_too_many_login_failures);
        errorMessages.put("expired password", R.string.auth_error_expired_password);
        errorMessages.put("password change required", R.string.auth_error_password_change_required);

        // Added last, so an external entry with the same key replaces the one put above.
        errorMessages.putAll(ExternalAuthResult.getErrorMessageIds());
    }

    public static int getErrorCode(String error) {
        // A null or unlisted error yields 103, the same code stored for "unknown".
        return errorCodes.containsKey(error)
            ? errorCodes.get(error)
            : 103;
    }

    public static String getErrorMessage(String error) {
        final int messageId = errorMessages.containsKey(error)
                ? errorMessages.get(error)
                : R.string.reg_error_unknown;
        // getInstance waits until AppContext.initialize has run.
        return AppContext.getInstance().getString(messageId);
    }

}
