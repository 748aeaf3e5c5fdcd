/*
 * Broadcast receiver that, when fired, asks the application's check-in scheduler to make a
 * check-in request and maybe schedule the next one, but only while a non-empty user token is
 * stored.
 */
package ru.yandex.golem.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.util.LoginUtils;

public class ScheduledCheckInBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = ScheduledCheckInBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LoginUtils.isLoggedIn()) {
            GolemApplication.getCheckInTaskScheduler().makeCheckInRequestAndScheduleNextCheckInIfNeeded();
        }
    }

}
