/*
 * Holds an access token with its type and scope, and turns a lifetime given in seconds into an
 * absolute expiry date.
 */
package com.yandex.auth.login;

import java.util.Date;

public class AuthToken {
    public final String token;
    public final Date expiry;
	public final String type;
	public final String scope;
	public String code;

    public AuthToken(String token, long expiryDelta, String type, String scope) {
        this.token = token;
        // A zero lifetime means no expiry, so the date is set to the largest possible time; for
        // example, 3600 gives now plus 3,600,000 ms.
        if (expiryDelta == 0) {
            expiry = new Date(Long.MAX_VALUE);
        } else {
            expiry = new Date(new Date().getTime() + expiryDelta * 1000);
        }
		this.type = type;
		this.scope = scope;
	}
}
