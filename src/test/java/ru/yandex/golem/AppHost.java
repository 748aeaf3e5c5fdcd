package ru.yandex.golem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.yandex.auth.AccountListActivity;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.yandex.golem.activity.EventsListActivity;
import ru.yandex.golem.activity.LoginActivity;
import standin.Accounts;
import standin.StandIns;

/**
 * Plays the Android system for the app under test: starts the activities and services that the
 * app asks for and runs the main looper while the app works with the stand-in servers.
 */
public final class AppHost {

	/**
	 * The path is relative to the working directory, so tests must run from the module root.
	 */
	public static final String EVENTS = "src/test/resources/golem-events.json";

	private AppHost() {
	}

	public static StandIns standIns() throws Exception {
		return new StandIns(new Accounts().add("jdoe", "secret"), EVENTS);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs started services and the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is checked only between rounds, so a round that runs long can overshoot the
		// ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round first delivers pending service starts and then drains the main looper;
			// anything either of them posts is handled in the next round.
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets work on other threads advance between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The services that run, by class name: a start goes to the running one, as the system does. */
	static final java.util.Map<String, ServiceController<? extends Service>> running = new java.util.HashMap<>();

	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Intent intent;
		// Each getNextStartedService call removes one queued start, so the loop ends once no start
		// is pending.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = running.get(intent.getComponent().getClassName());
			// A service that stopped itself counts as gone, so the next start builds and creates a
			// fresh instance instead of reusing it.
			if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
				try {
					// Intents must name an explicit component, because its class name is both the
					// map key and the class that gets loaded.
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					service = Robolectric.buildService(cls, intent);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				running.put(intent.getComponent().getClassName(), service);
				// onCreate runs once per instance; later starts of a running service go straight
				// to startCommand.
				service.create();
			}
			// Every start, to a new or a reused service, reaches onStartCommand with this intent.
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Starts the activity that the given one asked for. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent;
		// Started activities of other classes are consumed and skipped, and implicit intents are
		// matched through resolve. If the queue runs out before a match, the test fails.
		do {
			intent = shadowOf(from).getNextStartedActivity();
			if (intent == null) {
				throw new AssertionError("expected " + expected.getSimpleName() + " to be started");
			}
		} while (!expected.getName().equals(intent.getComponent() == null ? resolve(intent) : intent.getComponent().getClassName()));
		// A copy of the intent launches the activity, while the original is kept in launches as
		// the request that returnResult later answers.
		T started = Robolectric.buildActivity(expected, new Intent(intent)).setup().get();
		launches.put(started, intent);
		return started;
	}

	/**
	 * Only activities started through next have an entry here, so returnResult works only for
	 * those.
	 */
	private static final java.util.Map<Activity, Intent> launches = new java.util.HashMap<>();

	/**
	 * Starts the app's launcher screen and logs in as a user would, on the account library's
	 * screen; returns the screen that the app opens next.
	 */
	public static Activity logIn(String login, String password) {
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AccountListActivity accounts = accountList(start);
		AuthenticatorActivity auth = next(accounts, AuthenticatorActivity.class);
		((EditText) auth.findViewById(R.id.am_credentials_login_input)).setText(login);
		((EditText) auth.findViewById(R.id.am_credentials_password_input)).setText(password);
		// A successful login finishes the authenticator. A failed one shows the password error,
		// which is detected by the view having either a height or some text.
		auth.findViewById(R.id.am_credentials_login_button).performClick();
		waitFor(() -> auth.isFinishing() || auth.findViewById(R.id.am_credentials_password_error_message).getHeight() > 0
				|| ((android.widget.TextView) auth.findViewById(R.id.am_credentials_password_error_message)).length() > 0);
		// On failure the authenticator is returned still open, so a test can inspect the error.
		if (!auth.isFinishing()) {
			return auth;
		}
		// Results go back one level at a time, authenticator to account list and then account list
		// to launcher, and each receiver must finish before its own result is passed on.
		returnResult(accounts, auth);
		waitFor(accounts::isFinishing);
		returnResult(start, accounts);
		waitFor(start::isFinishing);
		return next(start, EventsListActivity.class);
	}

	/** The account list that the launcher opens, once it has asked for the next screen. */
	public static AccountListActivity accountList(Activity launcher) {
		AccountListActivity accounts = next(launcher, AccountListActivity.class);
		// peek leaves the intent queued, so the caller's next call can still consume it.
		waitFor(() -> shadowOf(accounts).peekNextStartedActivity() != null);
		return accounts;
	}

	/** Hands the result of a finished activity back to the activity that started it. */
	public static void returnResult(Activity caller, Activity finished) {
		// The finished activity's recorded launch intent serves as the request, and its result
		// code and data are whatever it set before finishing.
		shadowOf(caller).receiveResult(launches.get(finished), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	private static String resolve(Intent intent) {
		// An intent that no activity resolves fails here.
		return app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}
}
