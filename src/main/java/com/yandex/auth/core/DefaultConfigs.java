/*
 * init must run before other library code reads the config. It stores the config, sets the
 * database authority and opens the latch that ensureInitialized waits on. Only after that does it
 * queue the verifier, analytics and retail commands on the shared CommandExecutor. Until init
 * runs, get returns null, isDebug returns false and getBuildType returns 0.
 */
package com.yandex.auth.core;

import android.content.Context;
import android.util.SparseArray;

import com.yandex.auth.AccountType;
import com.yandex.auth.AmConfig;
import com.yandex.auth.analytics.AnalyticsSyncCommand;
import com.yandex.auth.async.CommandExecutor;
import com.yandex.auth.config.AccountManagerVerifier;
import com.yandex.auth.sync.command.RetailAuthorityCommand;
import com.yandex.auth.sync.command.SyncCommand;
import com.yandex.auth.sync.database.AccountDatabaseContract;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The process-wide configuration that enableIfNecessary gives the library. Setting it points the
 * account database at the app's provider and starts the manifest check, the analytics set-up and
 * the retail token backup.
 */
public final class DefaultConfigs {

    /**
     * A latch with a count of one: after the first init it stays open. A second init replaces the
     * config but cannot close it again.
     */
    private static final CountDownLatch initialized = new CountDownLatch(1);
    private static volatile AmConfig defaultConfig;
    private static final SparseArray<String> systemAccountTypes = new SparseArray<String>();

    static {
        systemAccountTypes.put(AccountType.LOGIN, "login");
        systemAccountTypes.put(AccountType.YANDEX_TEAM, "team");
        systemAccountTypes.put(AccountType.SOCIAL, "social");
        systemAccountTypes.put(AccountType.PHONE, "phone");
        systemAccountTypes.put(AccountType.EXTERNAL_MAIL, "external_mail");
    }

    private DefaultConfigs() {
    }

    public static void init(Context context, AmConfig config) {
        defaultConfig = config;
        // Set before countDown, so threads released by ensureInitialized see the authority already
        // in place.
        AccountDatabaseContract.setAuthority(config.configData.mAccountContractAuthority);
        initialized.countDown();
        List<SyncCommand> commands = new ArrayList<SyncCommand>();
        commands.add(new AccountManagerVerifier(config.configData));
        commands.add(new AnalyticsSyncCommand());
        commands.add(new RetailAuthorityCommand());
        CommandExecutor.getInstance().submitCommands(commands);
    }

    /**
     * Waits until {@link #init} has run: the account provider may be asked before the app's
     * onCreate.
     */
    public static void ensureInitialized() {
        // Loops because await can be interrupted. The interrupt is caught and the wait starts
        // again, so this returns only once init has counted down.
        while (initialized.getCount() > 0) {
            try {
                initialized.await();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static AmConfig getDefaultConfig() {
        return defaultConfig;
    }

    public static AmConfig get() {
        return getDefaultConfig();
    }

    public static boolean isDebug() {
        return defaultConfig != null && defaultConfig.isDebugApp();
    }

    public static int getBuildType() {
        // 1 for a debug app, 0 for a release app or before init.
        return isDebug() ? 1 : 0;
    }

    /**
     * @return the account type string of the system for each {@link AccountType} bit
     */
    public static SparseArray<String> getSystemAccountTypes() {
        // Returns the shared array itself, so a put by any caller is seen process-wide.
        return systemAccountTypes;
    }
}
