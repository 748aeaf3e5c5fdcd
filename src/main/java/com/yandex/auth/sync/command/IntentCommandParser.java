/*
 * Maps an intent's action to at most one sync command. Check-in and cache-flush actions give
 * retryable tasks that carry the "retry_count" extra; the retail backup action gives a
 * RetailTokenCommand; the clear-retail action gives a ClearRetailCommand. A null intent, a missing
 * action or an unknown action gives an empty list. A retail authority supplied by the sender is
 * kept only if the provider behind it is signed with the same certificate as this app.
 */
package com.yandex.auth.sync.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.yandex.auth.checkin.CheckInCommand;
import com.yandex.auth.util.AppContext;

import java.util.ArrayList;
import java.util.Collection;

public final class IntentCommandParser implements CommandParser {

	private static volatile IntentCommandParser instance;
	private static final Object lock = new Object();

	/**
	 * Double-checked locking; the volatile field makes a fully built instance visible to threads
	 * that skip the lock.
	 */
	public static IntentCommandParser getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new IntentCommandParser();
				}
			}
		}
		return instance;
	}

	protected IntentCommandParser() {
	}

	@Override
	@NonNull
	public final Collection<SyncCommand> parse(Intent intent) {

		Collection<SyncCommand> commands = new ArrayList<SyncCommand>();

		final String action = intent != null ? intent.getAction() : null;

		if (action != null) {

			if ("com.yandex.auth.BackupAccountsService.CHECK_IN".equals(action)) {

				// A missing extra gives 0, the first attempt.
				int retry = intent.getIntExtra("retry_count", 0);
				SyncTask checkIn = new CheckInCommand(action);
				checkIn.retryCount = retry;
				commands.add(checkIn);

			} else if ("com.yandex.auth.BackupAccountsService.CACHE_FLUSH".equals(action)) {

				int retry = intent.getIntExtra("retry_count", 0);
				SyncTask flush = new CacheFlushCommand(action);
				flush.retryCount = retry;
				commands.add(flush);

			} else if ("com.yandex.action.BACKUP_RETAIL".equals(action)) {

				String authority = null;
				if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						authority = extras.getString("retail_authority");
					}
				}
				// A rejected authority leaves the command with null, so its execute reads and
				// stores no token.
				if (authority != null && !isSignedLikeThisApp(authority)) {
					authority = null;
				}

				RetailTokenCommand command = new RetailTokenCommand(action);
				command.authority = authority;
				commands.add(command);

			} else if ("com.yandex.action.CLEAR_RETAIL".equals(action)) {
				commands.add(new ClearRetailCommand(action));
			}
		}

		return commands;
	}

	/**
	 * False when no provider resolves for the authority, when its package name is null, or when
	 * the signature check gives anything other than SIGNATURE_MATCH.
	 */
	private static boolean isSignedLikeThisApp(String authority) {
		final Context context = AppContext.getInstance();
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, 0);
		return info != null && info.packageName != null
				&& pm.checkSignatures(context.getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH;
	}

}
