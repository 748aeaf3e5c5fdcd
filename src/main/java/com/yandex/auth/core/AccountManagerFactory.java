/*
 * Chooses which account manager callers get by comparing a current version with a stored one and
 * keeping the verdict in static flags until resetInitialized clears them. Equal non-null versions
 * give a SystemAccountStorage over an AccountManagerProxy; anything else, including a missing
 * version, gives a CachedAccountManager.
 */
package com.yandex.auth.core;

import android.content.Context;

import com.yandex.auth.sync.VersionReference;
import com.yandex.auth.sync.VersionStore;
import com.yandex.auth.util.AuthUtils;

public class AccountManagerFactory {
	/**
	 * Set once the version check has run; while it is true, later calls reuse cached without
	 * reading either version again.
	 */
	private static boolean initialized = false;
	private static boolean cached = false;

	static {
		AuthUtils.getClassName(AccountManagerFactory.class);
	}
	
	public static AccountManagerApi getAccountManager(Context context) {
		boolean success;
		if (initialized) {
			success = cached;
		} else {
			VersionStore store = new VersionStore(context);
			VersionReference reference = new VersionReference(context);
			String currentVersion = reference.getCurrentVersion();
			String storedVersion = store.getStoredVersion();
			// The system-backed manager is used only when both versions are present and equal. Any other
			// case, including a missing version, gives CachedAccountManager.
			if (currentVersion != null && storedVersion != null
					&& currentVersion.equals(storedVersion)) {
				cached = true;
			} else {
				cached = false;
			}
			initialized = true;
			success = cached;
		}
		// Each call builds a new manager instance; only the choice between the two kinds is
		// remembered.
		return success ? createDefaultManager(context) : new CachedAccountManager();
	}
	
	public static AccountManagerApi createDefaultManager(Context context) {
		return new SystemAccountStorage(new SystemAccountStorage.AccountManagerProxy(context));
	}
	
	/**
	 * The next getAccountManager call repeats the version comparison.
	 */
	public static void resetInitialized() {
		initialized = false;
	}
}
