/*
 * Background task that signs in with a login and password through the cookie authenticator. On
 * success it builds an account from the result's description as login and its token and scope,
 * adds it to the manager the factory chooses, and returns a bundle with the account name and
 * current system account type. On failure it returns the failure converted by AuthHelper.
 */
package com.yandex.auth.core;

import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.authenticator.AuthFailureResult;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.authenticator.cookie.CookieAuthenticator;
import com.yandex.auth.authenticator.cookie.CookieConstants;
import com.yandex.auth.authenticator.cookie.CookieParams;
import com.yandex.auth.util.AppContext;

import java.util.concurrent.Callable;

final class CookieAuthTask implements Callable {
	private AmConfig config;
	private String password;
	private String login;
	
	CookieAuthTask(AmConfig config, String login, String password) {
		this.config = config;
		this.login = login;
		this.password = password;
	}
	
	@Override
	public final Object call() throws Exception {
		CookieConstants cookieAuthConstants = new CookieConstants();
		AmConfig config = this.config;
		String login = this.login;
		String password = this.password;
		CookieParams params = new CookieParams(config);
		CookieAuthenticator cookieAuthenticator = new CookieAuthenticator(params);
		AuthFailureResult authFailureResult = cookieAuthenticator.fetchCookies(login, password);
		Bundle result;
		if (authFailureResult.isOk()) {
			String userLogin = authFailureResult.description;
			// The string argument here is "login", while credential sign-in picks "team" or
			// "login" by service; the affinity comes from the config.
			YandexAccount yandexAccount = LocalAccount.newInstance(userLogin, authFailureResult.details.token, authFailureResult.details.scope, "login", config.getAffinity());
			AccountManagerFactory.getAccountManager(AppContext.getInstance()).addAccount(yandexAccount);
			String accoutName = authFailureResult.description;
			String accountType = Authenticator.getCurrentAccountTypeInSystem();
			result = new Bundle();
			// These keys are the values of the platform AccountManager's account name and account
			// type keys.
			result.putString("authAccount", accoutName);
			result.putString("accountType", accountType);
		} else {
			result = AuthHelper.createAuthBundle(authFailureResult);
		}
		return result;
	}
}
