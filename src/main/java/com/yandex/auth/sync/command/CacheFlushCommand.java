/*
 * Flushes AccountSyncManager's buffered changes when the account manager API reports legacy.
 * Otherwise it reschedules itself through BackupScheduler, using a longer delay on each attempt.
 * The attempt index is retryCount, which IntentCommandParser fills from the intent's "retry_count"
 * extra.
 */
package com.yandex.auth.sync.command;

import android.content.Context;

import com.yandex.auth.core.AccountManagerApi;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.sync.AccountSyncManager;
import com.yandex.auth.sync.BackupScheduler;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

public class CacheFlushCommand extends SyncTask {

    private static final String TAG = AuthUtils.getClassName(CacheFlushCommand.class);

    private Context context = AppContext.getInstance();
    /**
     * Indexed by retry count; the array length caps the number of rescheduled attempts.
     */
    private static final long[] RETRY_DELAYS = {50, 100, 500, 2000, 10000};

    public CacheFlushCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {
        AccountManagerFactory.resetInitialized();
        AccountManagerApi currentAPI = AccountManagerFactory.getAccountManager(context);

        if (currentAPI.isLegacy()) {
            AccountSyncManager.getInstance().syncToSystem(currentAPI);
        } else {
            int retry = this.retryCount;

            // Example: retryCount 0 schedules the next attempt with delay 50 and retry 1. At
            // retryCount 5 nothing is scheduled, and the buffered changes stay until some later
            // flush.
            if (retry < RETRY_DELAYS.length) {
                long delay = RETRY_DELAYS[retry];

                new StringBuilder("Scheduling cache flush retry #").append(retry).append(" with delay ").append(delay);

                ++retry;
                BackupScheduler.scheduleCacheFlush(context, retry, delay);
            }
        }
    }
}
