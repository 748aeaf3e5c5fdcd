/*
 * Runs one token request for CachedAccountManager on a background thread: call builds an
 * Authenticator on the owner's context and asks it for a token for the stored account, auth type
 * and options, passing null as the response.
 */
package com.yandex.auth.core;

import android.accounts.Account;
import android.os.Bundle;

import com.yandex.auth.authenticator.Authenticator;

import java.util.concurrent.Callable;

final class AuthTokenTask implements Callable {
	private CachedAccountManager owner;
	private Account account;
	private String authType;
	private Bundle options;
	
	AuthTokenTask(CachedAccountManager owner, Account account, String authType, Bundle options) {
		this.owner = owner;
		this.account = account;
		this.authType = authType;
		this.options = options;
	}
	
	@Override
	public final Object call() throws Exception {
		Authenticator authenticator = new Authenticator(owner.context);
		return authenticator.getAuthToken(null, account, authType, options);
	}
}
