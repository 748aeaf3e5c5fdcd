/*
 * Turns a broadcast intent into the list of sync commands to run, choosing them by the intent's
 * action. Callers share one lazily created instance from getInstance, and parse keeps no state, so
 * each call builds a fresh list. An accounts-changed action always yields a backup command
 * followed by a main-thread command. Package-related actions yield commands only when AuthHelper
 * accepts the sender.
 */
package com.yandex.auth.sync.command;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.util.AppContext;

import java.util.ArrayList;
import java.util.Collection;

public final class DefaultCommandParser implements CommandParser {

    /**
     * Synchronization lock.
     */
    private static final Object lock = new Object();

    /**
     * Instance.
     */
    private static volatile DefaultCommandParser instance = null;

    /**
     * Instance getter.
     *
     * @return Instance.
     */
    public static DefaultCommandParser getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the second check under the lock keeps two racing threads from each
        // creating one.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DefaultCommandParser();
                }
            }
        }

        return instance;
    }

    protected DefaultCommandParser() {
    }

    /**
     * Returns list of commands based on incoming intent.
     *
     * @param intent incoming intent.
     * @return list of commands (may be empty, but never null)
     */
    @Override
    @NonNull
    public final Collection<SyncCommand> parse(Intent intent) {
        Collection<SyncCommand> commands = new ArrayList<SyncCommand>();
        // A null intent, or one without an action, gives an empty list rather than an exception.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            boolean isAccountsChanged = "com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action);
            boolean isAppsAvailable = Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action);
            boolean isAmPackageAdded = "com.yandex.auth.action.AM_PACKAGE_ADDED".equals(action);
            boolean isPackageRemoved = Intent.ACTION_PACKAGE_REMOVED.equals(action);
            boolean isAmPackageChanged = "com.yandex.auth.action.AM_PACKAGE_CHANGED".equals(action);
            boolean isAppsChanged = isAppsAvailable || isAmPackageAdded || isPackageRemoved || isAmPackageChanged;
            if (isAccountsChanged) {
                commands.add(new BackupAccountsCommand(action));
                commands.add(new MainThreadCommand(action));
            } else {
                // For the four package-related actions, commands are added only if
                // AuthHelper.isTrustedSender accepts the intent; otherwise the list stays empty.
                // Any other action also leaves it empty.
                if (isAppsChanged && AuthHelper.isTrustedSender(AppContext.getInstance(), intent, isPackageRemoved)) {
                    // An AM_PACKAGE_CHANGED intent gets an intent-sync command, and the other
                    // three package actions get an auth-service toggle. Both paths then queue a
                    // cache flush second, so list order is fixed.
                    if (isAmPackageChanged) {
                        commands.add(new IntentSyncCommand(action));
                        commands.add(new CacheFlushCommand(action));
                    } else {
                        commands.add(new AuthServiceToggleCommand(action));
                        commands.add(new CacheFlushCommand(action));
                    }
                }
            }
        }

        return commands;
    }
}
