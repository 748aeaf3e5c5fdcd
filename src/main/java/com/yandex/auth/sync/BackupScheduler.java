/*
 * Schedules delayed starts of the backup service and sends broadcasts about account changes. Each
 * service start is posted to a main-thread Handler with its action string as token, so pending
 * starts of one action can be cancelled together. Check-ins replace earlier pending check-ins,
 * while cache flushes accumulate. The broadcast helpers return the intent they sent.
 */
package com.yandex.auth.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.yandex.auth.sync.database.AccountDatabaseContract;
import com.yandex.auth.util.AuthUtils;

public class BackupScheduler {
    static final String TAG = AuthUtils.getClassName(BackupScheduler.class);
    private static Handler handler;

    /**
     * Created on first use and bound to the main looper, so the posted starters run on the main
     * thread.
     */
    private static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * The delay is counted on the uptime clock, which excludes deep sleep: a 5000 ms delay fires
     * after 5000 ms of awake time. The retry count travels to the service in the retry_count
     * extra.
     */
    private static void scheduleService(String action, Context context, int retryCount, long delay, boolean removePrevious) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("retry_count", retryCount);
        intent.setComponent(new ComponentName(context, BackupAccountsService.class));
        IntentStarter starter = new IntentStarter(intent, context);
        if (removePrevious) {
            // Cancels every pending starter of this action. Tokens are matched by reference, which
            // works because each action is always passed as the same string literal.
            getHandler().removeCallbacksAndMessages(action);
        }
        getHandler().postAtTime(starter, action, SystemClock.uptimeMillis() + delay);
    }

    public static void scheduleCheckIn(Context context, int retryCount, long delay) {
        scheduleService("com.yandex.auth.BackupAccountsService.CHECK_IN", context, retryCount, delay, true);
    }

    public static void scheduleCacheFlush(Context context, int retryCount, long delay) {
        scheduleService("com.yandex.auth.BackupAccountsService.CACHE_FLUSH", context, retryCount, delay, false);
    }

    public static Intent sendBackupRetail(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.yandex.action.BACKUP_RETAIL");
        // Carries the account database authority under retail_authority.
        intent.putExtra("retail_authority", AccountDatabaseContract.getAuthority());
        return sendBroadcastIntent(context, intent);
    }

    public static Intent sendClearRetail(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.yandex.action.CLEAR_RETAIL");
        return sendBroadcastIntent(context, intent);
    }

    public static Intent sendLoginAccountsChanged(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED");
        return sendBroadcastIntent(context, intent);
    }

    /**
     * Sends without waiting for receivers and returns the same intent object it was given.
     */
    private static Intent sendBroadcastIntent(Context context, Intent intent) {
        new StringBuilder("Start send broadcast intent: ").append(intent);
        context.sendBroadcast(intent);
        return intent;
    }

}
