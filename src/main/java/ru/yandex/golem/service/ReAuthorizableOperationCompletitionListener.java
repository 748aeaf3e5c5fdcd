package ru.yandex.golem.service;

import android.app.Activity;

import ru.yandex.golem.activity.LoginActivity;

/**
 * Sends the user to the login screen and closes the current activity when authorization fails;
 * subclasses handle success and failure.
 */
public abstract class ReAuthorizableOperationCompletitionListener implements OperationCompletitionListener {

	private final Activity activity;
	
	public ReAuthorizableOperationCompletitionListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAuthorizationFailure() {
		activity.startActivity(LoginActivity.getStartIntent(activity));
		activity.finish();
	}
	
}
