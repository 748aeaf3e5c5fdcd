/*
 * Base class for whole-app tests. After each test it resets the process-wide singletons and static
 * fields of the app and its libraries, so the next test's new application finds none of them set.
 */
package ru.yandex.golem;

import com.parse.ParseReset;
import com.yandex.auth.core.AccountManagerFactory;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test of the whole app. Each test gets a new app from Robolectric; the libraries' process-wide
 * state of the previous app (which a real process would not outlive) is cleared after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void clearProcessState() throws Exception {
		ParseReset.reset();
		AccountManagerFactory.resetInitialized();
		ConfigHolder.setConfig(null);
		clear(com.yandex.auth.util.AppContext.class, "instance");
		clear(com.yandex.auth.core.PinningRegistry.class, "instance");
		clear(com.yandex.auth.sync.AccountSyncManager.class, "instance");
		AppHost.running.clear();
		// The pinning provider's class is loaded by name, and three of its static fields are set
		// to null.
		for (String shared : new String[] {"sNetworkHandler", "sPinsContainer", "sUpdateManager"}) {
			clear(Class.forName("com.yandex.sslpinning.core.SharedComponentProvider"), shared);
		}
		// The executor's threads are interrupted and stop taking work before its singleton is
		// dropped, so commands from one test do not run on into the next.
		Field executor = com.yandex.auth.async.CommandExecutor.class.getDeclaredField("executor");
		executor.setAccessible(true);
		((java.util.concurrent.ExecutorService) executor.get(com.yandex.auth.async.CommandExecutor.getInstance())).shutdownNow();
		clear(com.yandex.auth.async.CommandExecutor.class, "instance");
	}

	/**
	 * Works only on static fields: with a null receiver, pointing it at an instance field would
	 * throw.
	 */
	private static void clear(Class<?> owner, String field) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
