/*
 * Background task that signs in with credentials in two stages: a password authentication, then an
 * OAuth exchange of the resulting token. Only when both stages succeed is an account created,
 * added through the factory's manager and reported to that manager's account store as added and as
 * holding a token. The success bundle carries the login, the current system type and the OAuth
 * token, while a failure at either stage returns that stage's result converted by AuthHelper.
 */
package com.yandex.auth.core;

import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.Credentials;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.oauth.OAuthAuthenticator;
import com.yandex.auth.authenticator.oauth.OAuthParams;
import com.yandex.auth.authenticator.password.CaptchaAuthResult;
import com.yandex.auth.authenticator.password.LoginAuthParams;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;
import com.yandex.auth.authenticator.passwordOauth.PasswordOauth;
import com.yandex.auth.util.AppContext;

import java.util.concurrent.Callable;

final class CredentialsAuthTask implements Callable {
	private Credentials credentials;
	private AmConfig config;
	
	CredentialsAuthTask(Credentials credentials, AmConfig config) {
		this.credentials = credentials;
		this.config = config;
	}
	
	@Override
	public final Object call() throws Exception {
		PasswordOauth oauthTask = new PasswordOauth();
		Credentials credentials = this.credentials;
		AmConfig config = this.config;
		LoginAuthParams authParams = new LoginAuthParams(config, credentials.getLogin(), null);
		// The config's captcha key is attached to the credentials before the password request is
		// made.
		Credentials loginCredentials = credentials.withCaptchaKey(config.configData.mCaptchaKey);
		PasswordAuthenticator passwordAuth = new PasswordAuthenticator(authParams,
				loginCredentials, null);
		CaptchaAuthResult passwordResult = passwordAuth.authenticate();
		Bundle result;
		if (passwordResult.isOk()) {
			String passwordLogin = passwordResult.description;
			String passwordToken = passwordResult.details.token;
			String yandex_uid = passwordResult.details.scope;
			AmTypes.Service service = passwordResult.service;
			AuthResult oauthResult = new OAuthAuthenticator(new OAuthParams(config, service)).fetchToken(passwordToken);
			if (oauthResult.isOk()) {
				String finalToken = oauthResult.details.token;
				AmTypes.Affinity affinity = config.getAffinity();
				AccountManagerApi am = AccountManagerFactory.getAccountManager(AppContext.getInstance());
				// The stored account keeps the password-stage token while the returned bundle
				// carries the OAuth token; the result's scope goes in the uid position, and the
				// type string is "team" only for the TEAM service.
				YandexAccount yac = YandexAccount.newInstance(passwordLogin, passwordToken, yandex_uid, service == AmTypes.Service.TEAM ? "team" : "login", affinity);
				am.addAccount(yac);
				// The store is notified after addAccount, so it is told about an entry the manager
				// already holds.
				am.getAccountStore().onAccountAdded(yac);
				am.getAccountStore().onAuthTokenReceived(yac);
				result = AuthHelper.createAccountBundle(passwordLogin, Authenticator.getCurrentAccountTypeInSystem(), finalToken);
			} else {
				result = AuthHelper.createAuthBundle(oauthResult);
			}
			
		} else {
			// A password-stage failure uses the password conversion, which is separate from the
			// one applied to OAuth failures.
			result = AuthHelper.createPasswordBundle(passwordResult);
		}
		
		return result;
	}
}
