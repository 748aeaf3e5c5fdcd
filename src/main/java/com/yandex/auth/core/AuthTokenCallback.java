/*
 * Wraps a caller's token callback so that, when an account becomes ready, the owner re-resolves it
 * by name and tells its account store that a token was received.
 */
package com.yandex.auth.core;

import android.accounts.AccountManagerCallback;

import com.yandex.auth.YandexAccount;
import com.yandex.auth.checkin.CheckInCallback;

final class AuthTokenCallback extends CheckInCallback {
	private BaseAccountManager owner;
	
	AuthTokenCallback(BaseAccountManager owner, AccountManagerCallback callback) {
		super(callback);
		this.owner = owner;
	}
	
	@Override
	public final void onAccountReady(String name) {
		YandexAccount yandexAccount = owner.getAccount(name);
		owner.accountStore.onAuthTokenReceived(yandexAccount);
	}
}
