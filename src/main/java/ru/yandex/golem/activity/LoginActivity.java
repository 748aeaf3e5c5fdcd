package ru.yandex.golem.activity;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.yandex.auth.AccountListActivity;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;

import ru.yandex.golem.ConfigHolder;
import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.R;
import ru.yandex.golem.service.OperationCompletitionListener;
import ru.yandex.golem.util.LoginUtils;
import ru.yandex.golem.util.NotificationUtils;

/**
 * The entry screen. Without a stored token it has the account library pick or add an account,
 * gets the account's token, has the Golem server confirm it (get_login stores the login) and
 * opens the events list; with one it opens the list at once. An error handed in is shown first.
 */
public class LoginActivity extends Activity {

	private static final String ERROR_MESSAGE = "error_message";
	private static final int REQUEST_ACCOUNT = 1;

	public static Intent getStartIntent(Context context) {
		return new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public static Intent getStartIntentWhenHaveError(Context context, String message) {
		return getStartIntent(context).putExtra(ERROR_MESSAGE, message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(NotificationUtils.FROM_NOTIFICATION_OK, false)) {
			NotificationUtils.setNotificationCancel();
		}
		String error = getIntent().getStringExtra(ERROR_MESSAGE);
		if (savedInstanceState != null) {
			return;
		}
		if (error != null) {
			showErrorThen(error, new Runnable() {
				@Override
				public void run() {
					logIn();
				}
			});
		} else {
			logIn();
		}
	}

	private void logIn() {
		if (LoginUtils.isLoggedIn()) {
			openEventsList();
			return;
		}
		YandexAccountManagerContract accountManager = YandexAccountManager.from(this);
		YandexAccount account = accountManager.getCurrentAccount();
		if (account != null) {
			requestToken(account);
		} else {
			Intent pick = new Intent(this, AccountListActivity.class);
			ConfigBuilder.putToIntent(ConfigHolder.getConfig(), pick);
			startActivityForResult(pick, REQUEST_ACCOUNT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ACCOUNT) {
			if (resultCode == RESULT_OK && data != null) {
				String login = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				YandexAccount account = YandexAccountManager.from(this).getAccount(login);
				YandexAccountManager.from(this).setCurrentAccount(account);
				String token = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
				if (token != null) {
					confirmToken(login, token);
				} else {
					requestToken(account);
				}
			} else {
				finish();
			}
		}
	}

	private void requestToken(final YandexAccount account) {
		YandexAccountManager.from(this).getAuthToken(account, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					Bundle result = future.getResult();
					String token = result.getString(AccountManager.KEY_AUTHTOKEN);
					Intent relogin = result.getParcelable(AccountManager.KEY_INTENT);
					if (relogin != null) {
						ConfigBuilder.putToIntent(ConfigHolder.getConfig(), relogin);
						startActivityForResult(relogin, REQUEST_ACCOUNT);
					} else if (token == null) {
						failed(result.getString(AccountManager.KEY_ERROR_MESSAGE));
					} else {
						confirmToken(account.name, token);
					}
				} catch (Exception e) {
					failed(e.getMessage());
				}
			}
		}, ConfigHolder.getConfig());
	}

	private void confirmToken(String login, String token) {
		GolemApplication.getPreferences().setUserToken(token);
		GolemApplication.getPreferences().setUserLogin(login);
		GolemApplication.getServiceHelper().sendGetLogIn(new OperationCompletitionListener() {
			@Override
			public void onSuccessfullyCompleted() {
				GolemApplication.getInstance().setupCheckInTimer();
				GolemApplication.getInstance().setupParseData();
				openEventsList();
			}

			@Override
			public void onFailure(String errorMessage) {
				failed(errorMessage);
			}

			@Override
			public void onAuthorizationFailure() {
				failed(getString(R.string.authorization_failed_error));
			}
		});
	}

	/**
	 * Forgets the token and the current account, so that the next try picks an account again.
	 */
	private void failed(String message) {
		GolemApplication.getPreferences().setUserToken(null);
		YandexAccountManager.from(this).setCurrentAccount(null);
		showErrorThen(message == null ? getString(R.string.operation_failed_error, "") : message, new Runnable() {
			@Override
			public void run() {
				logIn();
			}
		});
	}

	private void showErrorThen(String message, final Runnable next) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					next.run();
				}
			})
			.show();
	}

	private void openEventsList() {
		startActivity(EventsListActivity.getStartIntent(this));
		finish();
	}
}
