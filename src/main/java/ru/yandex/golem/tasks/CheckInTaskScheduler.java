/*
 * Sends a check-in at most once per half hour and keeps one wakeup alarm aimed at
 * ScheduledCheckInBroadcastReceiver. Each call compares the current wall-clock time with the last
 * check-in time stored in preferences. Inside the half hour it only sets an alarm for the time
 * left; otherwise it sends a check-in, sets an alarm for a full interval and stores the new time.
 * stopCheckInTask cancels the alarm and disables the receiver, so nothing fires until the next
 * call.
 */
package ru.yandex.golem.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import ru.yandex.golem.GolemApplication;

public class CheckInTaskScheduler {
	
    /**
     * AlarmManager.INTERVAL_HALF_HOUR, 30 minutes in milliseconds.
     */
    private static final long CHECK_IN_TASK_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;
    
    private static final String TAG = CheckInTaskScheduler.class.getSimpleName();
    
    private Context context;
    
    public CheckInTaskScheduler(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
    
    public void stopCheckInTask() {
        getAlarmManager().cancel(buildAlarmIntent());
        setBroadCastReceiverEnabled(false);
    }
    
    public void makeCheckInRequestAndScheduleNextCheckInIfNeeded() {
        long now = System.currentTimeMillis();
        long lastCheckInRequestTime = GolemApplication.getPreferences().getLastCheckInRequestTime();
        // Example: the last check-in 10 minutes ago gives 1800000 - 600000 + 1 = 1200001 ms to
        // wait; the extra millisecond places the alarm just past the boundary, so the call it
        // triggers takes the else branch.
        if (lastCheckInRequestTime + CHECK_IN_TASK_INTERVAL > now) {
            scheduleCheckInRequestInAbout(lastCheckInRequestTime + CHECK_IN_TASK_INTERVAL - now + 1);
        } else {
            GolemApplication.getInstance().sendCheckIn(TAG);
            scheduleCheckInRequestInAbout(CHECK_IN_TASK_INTERVAL);
            // The stored time is the point the next call measures the half hour from.
            GolemApplication.getPreferences().setLastCheckInRequestTime(now); // save last checkin time
        }
    }

    private void scheduleCheckInRequestInAbout(long time) {
        setBroadCastReceiverEnabled(true);
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + time, buildAlarmIntent());
    }

    private PendingIntent buildAlarmIntent() {
        Intent intent = new Intent(context, ScheduledCheckInBroadcastReceiver.class);
        // Request code 0 with no flags returns a matching PendingIntent on each call, so a new set
        // replaces the pending alarm and cancel finds it.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        return alarmIntent;
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The receiver is enabled only while an alarm is set, and disabled when the task is stopped.
     */
    private void setBroadCastReceiverEnabled(boolean enabled) {
        ComponentName receiver = new ComponentName(context, ScheduledCheckInBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                enabled
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
	
}
