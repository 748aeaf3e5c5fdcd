/*
 * Restarts the check-in schedule after the device boots, because AlarmManager alarms are cleared
 * on reboot. Broadcasts with any other action are logged and ignored. For a user who is not logged
 * in nothing is scheduled, so check-ins resume only once a logged-in user's scheduler runs again.
 */
package ru.yandex.golem.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.util.LoginUtils;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    
    private static final String TAG = BootCompletedBroadcastReceiver.class.getSimpleName();
    
    private static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED"; 

    @Override
    public void onReceive(Context context, Intent intent) {
        // Compares the action against the constant before acting, so any other intent sent to this
        // receiver does nothing.
        if (!BOOT_COMPLETED_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "Stopping processing as received action = " + intent.getAction() + " instead of " + BOOT_COMPLETED_ACTION);
        } else {
            Log.i(TAG, "Processing action = " + BOOT_COMPLETED_ACTION);
            if (LoginUtils.isLoggedIn()) {
                Log.i(TAG, "Invoking CheckIn scheduler");
                GolemApplication.getCheckInTaskScheduler().makeCheckInRequestAndScheduleNextCheckInIfNeeded();
            } else {
                Log.i(TAG, "Skipping CheckIn scheduler as not logged in");
            }
        }
    }

}
