package ru.yandex.golem.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.yandex.golem.R;
import ru.yandex.golem.activity.BaseEventsListActivity;

public final class AlertHelper {

	private AlertHelper() {
	}

	public static void showAlert(Activity activity, int messageResId) {
		showAlert(activity, activity.getString(messageResId));
	}

	public static void showAlert(Activity activity, String message) {
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * Logs out once the user confirms.
	 */
	public static void showLogoutConfirmationAlert(final BaseEventsListActivity activity) {
		new AlertDialog.Builder(activity)
			.setMessage(R.string.logout_confirmation)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.logout();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
}
