/*
 * Background task that returns a payment token for the credentials' login, preferring a stored
 * one. It loads the tokens saved for that login and client id and returns the first whose expiry
 * is after now. Failing that, it runs password authentication if the credentials are valid input
 * and saves the new token before returning it; with neither a live token nor valid input it
 * returns an error bundle with code 600.
 */
package com.yandex.auth.core;

import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.Credentials;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.authenticator.password.CaptchaAuthResult;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;
import com.yandex.auth.authenticator.password.PaymentAuthParams;
import com.yandex.auth.authenticator.payment.PaymentAuthenticator;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.payment.TokenDatabase;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Callable;

final class PaymentTokenTask implements Callable {
	private AmConfig config;
	private Credentials credentials;
	
	PaymentTokenTask(AmConfig config, Credentials credentials) {
		this.config = config;
		this.credentials = credentials;
	}
	
	@Override
	public final Object call() throws Exception {
		Bundle result;
		AppContext applicationContext = AppContext.getInstance();
		TokenDatabase tokenDatabase = new TokenDatabase(applicationContext);
		PaymentAuthParams params = new PaymentAuthParams(config);
		PasswordAuthenticator passwordAuthenticator = new PasswordAuthenticator(params, credentials);
		PaymentAuthenticator paymentAuthenticator = new PaymentAuthenticator(tokenDatabase, credentials, config, passwordAuthenticator);
		String accountTypeInSystem = Authenticator.getCurrentAccountTypeInSystem();
		String yandexToken;
		// The PaymentAuthenticator acts as a holder in this method: its token store, credentials,
		// params and password authenticator are read directly.
		Collection<AuthToken> authTokens = paymentAuthenticator.tokenStore.loadTokens(paymentAuthenticator.credentials.getLogin(), paymentAuthenticator.params.getClientId());
		Date currentDate = new Date();
		yandexToken = null;
		for (AuthToken token : authTokens) {
			// Tokens are tried in the collection's order and the first live one wins; because
			// after is strict, a token expiring exactly now counts as expired.
			if (AuthUtils.copyDate(token.expiry).after(currentDate)) {
				yandexToken = token.token;
				break;
			}
		}
		String accoutName = paymentAuthenticator.credentials.getLogin();
		if (yandexToken != null) {
			result = AuthHelper.createAccountBundle(accoutName, accountTypeInSystem, yandexToken);
		} else if (paymentAuthenticator.credentials.isValidUserInput()) {
			CaptchaAuthResult captchaAuthResult = paymentAuthenticator.passwordAuthenticator.authenticate();
			if (captchaAuthResult.isOk()) {
				// Saving before returning lets later calls be served from the store until the
				// token expires.
				paymentAuthenticator.tokenStore.saveToken(captchaAuthResult.details, accoutName);
				result = AuthHelper.createAccountBundle(accoutName, accountTypeInSystem, captchaAuthResult.details.token);
			} else {
				result = AuthHelper.createPasswordBundle(captchaAuthResult);
			}
		} else {
			result = AuthHelper.createErrorBundle(600, "no payment token for account");
		}
		
		return result;
	}
}
