package ru.yandex.golem.service;

import android.app.Activity;

import com.yandex.auth.YandexAccountManager;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.activity.LoginActivity;

/**
 * Drops the refused token, sends the user to the login screen and closes the current activity when authorization fails;
 * subclasses handle success and failure.
 */
public abstract class ReAuthorizableOperationCompletitionListener implements OperationCompletitionListener {

	private final Activity activity;
	
	public ReAuthorizableOperationCompletitionListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAuthorizationFailure() {
		// The refused token is dropped, so that login gets a new one instead of reopening the list.
		YandexAccountManager.from(activity).invalidateAuthToken(GolemApplication.getPreferences().getUserToken());
		GolemApplication.getPreferences().setUserToken(null);
		activity.startActivity(LoginActivity.getStartIntent(activity));
		activity.finish();
	}
	
}
