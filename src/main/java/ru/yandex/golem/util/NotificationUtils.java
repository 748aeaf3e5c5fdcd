/*
 * Shows and cancels the app's status-bar notifications under two fixed ids, so a new error or
 * latest-message notification replaces the earlier one of its kind. Each show builds the
 * notification from preferences read at that moment: ringtone, vibration, LED blinking and
 * insistent mode. In insistent mode with a positive duration, the same notification is posted
 * again after that delay on the main looper, this time without the insistent flag, unless
 * setNotificationCancel was called in between. Error messages become an in-app alert instead when
 * the events list activity has been resumed.
 */
package ru.yandex.golem.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.Preferences;
import ru.yandex.golem.R;
import ru.yandex.golem.activity.BaseEventsListActivity;
import ru.yandex.golem.activity.LoginActivity;

public class NotificationUtils {

    private static final String LOG_TAG = NotificationUtils.class.getSimpleName();

    /**
     * Error notifications use id 1 and latest-message ones id 2; posting with the same id replaces
     * what is shown.
     */
    private static final int ERROR_NOTIFICATION_ID = 1;

    private static final int LATEST_MESSAGE_NOTIFICATION_ID = ERROR_NOTIFICATION_ID + 1;

    private static final int LED_LIGHT_OFF_DURATION = 500;
    private static final int LED_LIGHT_ON_DURATION = 500;
    private static final int LED_LIGHT_COLOR = Color.RED;

    /**
     * Android reads a vibrate pattern as alternating off and on times starting with a delay, so
     * this waits 500 ms and vibrates 500 ms, three times, 3000 ms in all.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{LED_LIGHT_OFF_DURATION, LED_LIGHT_ON_DURATION, LED_LIGHT_OFF_DURATION, LED_LIGHT_ON_DURATION, LED_LIGHT_OFF_DURATION, LED_LIGHT_ON_DURATION};

    /**
     * Boolean extra keys the login activity's start intent carries, telling a plain click on the
     * notification from a tap on its OK button.
     */
    public static final String FROM_NOTIFICATION = "from_notification";
    public static final String FROM_NOTIFICATION_OK = "from_notification_ok";
    
    /**
     * Shared by all pending repeats and read when one fires, not when it is scheduled; each new
     * schedule resets it to false, which also re-enables repeats still pending from earlier shows.
     */
    private static boolean isNotificationCancel = false;

    public static void showApplicationErrorNotification(BaseEventsListActivity activity, String message) {
        // A resumed activity shows a dialog instead of a status-bar notification.
        if (activity.wasActivityResumed()) {
            showErrorAlert(activity, message);
        } else {
            showErrorNotification(activity, message);
        }
    }

    public static void showLatestMessageReceivedNotificationWithLoginActivityAsContentIntent(Context context, String message) {
        String title = context.getString(R.string.latest_golem_message_notification_title);
        Intent notificationIntent = LoginActivity.getStartIntent(context);
        notificationIntent.putExtra(FROM_NOTIFICATION, true);
        // The first post may be insistent; the delayed call can repost it later with the insistent
        // flag left off.
        showNotification(context, LATEST_MESSAGE_NOTIFICATION_ID, title, message, notificationIntent, R.drawable.ic_dialog_info, false);
        
        //silent notification
        startDelayedSilentNotification(context, LATEST_MESSAGE_NOTIFICATION_ID, title, message, notificationIntent, R.drawable.ic_dialog_info);      
    }
    
    public static void showLatestMessageReceivedNotificationButtonWithLoginActivityAsContentIntent(Context context, String message) {
        Log.i("Notification", "Event showed:" + message);
        String title = context.getString(R.string.latest_golem_message_notification_title);
        Intent notificationIntent = LoginActivity.getStartIntent(context);
        notificationIntent.putExtra(FROM_NOTIFICATION, true);
        Intent notificationOkIntent = LoginActivity.getStartIntent(context);
        notificationOkIntent.putExtra(FROM_NOTIFICATION_OK, true);
        // The current time cast to int as request code differs for calls made in different
        // milliseconds, so each OK intent is its own PendingIntent; with flags 0 an equal existing
        // one would be reused with its old extras.
        PendingIntent pendingNotificationOkIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationOkIntent, 0);
        // Uses the custom layout variant, which carries the OK button.
        showNotification(context, LATEST_MESSAGE_NOTIFICATION_ID, title, message, notificationIntent, pendingNotificationOkIntent, R.drawable.ic_dialog_info, false);
        //silent notification
        startDelayedSilentNotification(context, LATEST_MESSAGE_NOTIFICATION_ID, title, message, notificationIntent, pendingNotificationOkIntent, R.drawable.ic_dialog_info);      
    }

    public static void cancelShownNotificationsIfAny() {
        Context context = GolemApplication.getContext();
        // Only removes what is shown; delayed repeats are controlled separately through
        // setNotificationCancel.
        removeOldNotificationById(context, ERROR_NOTIFICATION_ID);
        removeOldNotificationById(context, LATEST_MESSAGE_NOTIFICATION_ID);
    }

    private static void showErrorNotification(Activity activity, String message) {
        Intent notificationIntent; 
            // With no message the click opens the login screen plainly; with one, the start intent
            // is built by getStartIntentWhenHaveError with the message.
            if (TextUtils.isEmpty(message)) {
                notificationIntent = LoginActivity.getStartIntent(activity);
                
            } else {
                notificationIntent = LoginActivity.getStartIntentWhenHaveError(activity, message);
            } 
            String title = activity.getString(R.string.app_error_notification_title);
            showNotification(activity, ERROR_NOTIFICATION_ID, title, message, notificationIntent, R.drawable.alerts_and_states_warning, false);
            //silent notification
            startDelayedSilentNotification(activity, ERROR_NOTIFICATION_ID, title, message, notificationIntent, R.drawable.alerts_and_states_warning);
        }
       

    /**
     * Builds and posts a standard notification; isSilentNotification only leaves off the insistent
     * flag, while sound and vibration still follow preferences.
     */
    private static void showNotification(Context context, int notificationId, String title, String message, Intent notificationClickIntent, int iconId, boolean isSilentNotification) {
        // The notification id as request code with FLAG_CANCEL_CURRENT means each new notification
        // replaces the earlier click intent of its kind and its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Preferences are read anew on each call, so a setting changed between the first post and
        // its repeat applies to the repeat.
        Preferences prefs = new Preferences();

        Notification.Builder nb = new Notification.Builder(context).setAutoCancel(true).setSound(prefs.getRingtoneUri())
                .setTicker(message).setContentText(message).setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
                .setContentTitle(title).setSmallIcon(iconId);
        if (prefs.getVibrateStatus()) {
            nb.setVibrate(VIBRATE_PATTERN);
        }
        if (prefs.getLedBlinkStatus()) {
            nb.setLights(LED_LIGHT_COLOR, LED_LIGHT_ON_DURATION, LED_LIGHT_OFF_DURATION);
        }
        // This variant always uses getNotification, while the other two pick build on API 16 and
        // up; the insistent and show-lights flags are then OR-ed onto the built notification.
        Notification notification = nb.getNotification();
        if (prefs.getInsistentStatus()) {
          if (!isSilentNotification) {
              // Insistent mode makes the sound repeat until the user responds; repeats pass
              // isSilentNotification true so they are not insistent.
              notification.flags |= Notification.FLAG_INSISTENT;
          } 
        }
        if (prefs.getLedBlinkStatus()) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        
        NotificationManager manager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
        try{
            // A failure from the notification manager is logged at warning level and swallowed, so
            // callers never see it.
            manager.notify(notificationId, notification);
        }catch(Exception ex){
            if(Log.isWarningEnabled(LOG_TAG)){
                Log.w(LOG_TAG, ex.getMessage(), ex);
            }
        }
    }

    private static void showErrorAlert(Activity activity, String message) {
        // Removes any earlier error notification so that only the dialog remains.
        removeOldNotificationById(activity, ERROR_NOTIFICATION_ID);
        AlertHelper.showAlert(activity, message);
    }

    private static void removeOldNotificationById(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        try{
        manager.cancel(notificationId);
        }catch(Exception ex){
            if(Log.isWarningEnabled(LOG_TAG)){
                Log.w(LOG_TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * The delay is the preference duration, taken by postDelayed as milliseconds; at most one
     * repeat is posted per call.
     */
    private static void startDelayedSilentNotification(final Context context, final int notificationId, final String title, final String message, final Intent notificationIntent, final int iconId) {
        // Reset before the check, so it happens even when no repeat gets scheduled.
        isNotificationCancel =  false;
        Preferences prefs = new Preferences();
        int duration = prefs.getNotificationDuration();
        // The repeat is scheduled only in insistent mode with a positive delay. The repeat runs on the
        // main looper, which outlives the service thread that may have called this.
        if (prefs.getInsistentStatus() && duration > 0) {              
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Checked when the repeat fires, so a cancel between scheduling and firing
                    // suppresses it.
                    if (!(isNotificationCancel)) {
                        showNotification(context, notificationId, title, message, notificationIntent, iconId, true);                   
                    }
                }}, duration);
            }
    }
    
    /**
     * Same as the six-argument version, but the repeat uses the custom layout with its OK button
     * intent.
     */
    private static void startDelayedSilentNotification(final Context context, final int notificationId, final String title, final String message, final Intent notificationIntent, final PendingIntent pendingNotificationOkIntent, final int iconId) {  
        isNotificationCancel =  false;
        Preferences prefs = new Preferences();
        int duration = prefs.getNotificationDuration();
        if (prefs.getInsistentStatus() && duration > 0) {              
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!(isNotificationCancel)) {
                        showNotification(context, notificationId, title, message, notificationIntent, pendingNotificationOkIntent, iconId, true);                   
                    }
                }}, duration);
            }
    }
    
    /**
     * Removes no notification; it only stops repeats that fire before the next show resets the
     * flag.
     */
    public static void setNotificationCancel() {
        isNotificationCancel = true;
        
    }
    
    /**
     * Shows the latest message with no sound, vibration, insistent flag or delayed repeat.
     */
    public static void showLatestMessageReceivedSilentNotification(Context context, String message) {
        String title = context.getString(R.string.latest_golem_message_notification_title);
        Intent notificationIntent = LoginActivity.getStartIntent(context);
        notificationIntent.putExtra(FROM_NOTIFICATION, true);
        showSilentNotification(context, LATEST_MESSAGE_NOTIFICATION_ID, title, message, notificationIntent, R.drawable.ic_dialog_info);
    }

    /**
     * Leaves out sound and vibration entirely, and the LED light follows preferences.
     */
    private static void showSilentNotification(Context context, int notificationId, String title, String message, Intent notificationClickIntent, int iconId) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Preferences prefs = new Preferences();

        Notification.Builder nb = new Notification.Builder(context).setAutoCancel(true)
                .setTicker(message).setContentText(message).setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
                .setContentTitle(title).setSmallIcon(iconId);
        
        if (prefs.getLedBlinkStatus()) {
            nb.setLights(LED_LIGHT_COLOR, LED_LIGHT_ON_DURATION, LED_LIGHT_OFF_DURATION);
        }
        
        Notification notification;
        // Notification.Builder.build exists from API 16; older versions fall back to
        // getNotification.
        if (Build.VERSION.SDK_INT >= 16) {
            notification = nb.build();
        } else {
            notification = nb.getNotification() ;
        }
        
        NotificationManager manager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
        try{
            manager.notify(notificationId, notification);
        }catch(Exception ex){
            if(Log.isWarningEnabled(LOG_TAG)){
                Log.w(LOG_TAG, ex.getMessage(), ex);
            }
        }
    }
    
    private static void showNotification(Context context, int notificationId, String title, String message, Intent notificationClickIntent, PendingIntent notificationOkIntent, int iconId, boolean isSilentNotification) {
        // The content text is not set here because the custom layout carries the message instead.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Preferences prefs = new Preferences();

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.icon, iconId);
        contentView.setTextViewText(R.id.message, message);
        // Shows when the notification was posted, as HH:mm in the device's default locale and time
        // zone.
        contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date()));
        // Tapping OK fires its own pending intent, apart from the click intent of the notification
        // body.
        contentView.setOnClickPendingIntent(R.id.butOk, notificationOkIntent);
        
        Notification.Builder nb = new Notification.Builder(context).setAutoCancel(true).setSound(prefs.getRingtoneUri())
                .setTicker(message).setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
                .setContentTitle(title).setSmallIcon(iconId).setContent(contentView);                       
     
        if (prefs.getVibrateStatus()) {
            nb.setVibrate(VIBRATE_PATTERN);
        }
        
        if (prefs.getLedBlinkStatus()) {
            nb.setLights(LED_LIGHT_COLOR, LED_LIGHT_ON_DURATION, LED_LIGHT_OFF_DURATION);
        }
        
        Notification notification;
        if (Build.VERSION.SDK_INT >= 16) {
            notification = nb.build();
        } else {
            notification = nb.getNotification() ;
        }
     
        if (prefs.getInsistentStatus()) {
            if (!isSilentNotification) {
                notification.flags |= Notification.FLAG_INSISTENT;
            } 
          }
          if (prefs.getLedBlinkStatus()) {
              notification.flags |= Notification.FLAG_SHOW_LIGHTS;
          }
          
        
        NotificationManager manager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
        try{
            manager.notify(notificationId, notification);
        }catch(Exception ex){
            if(Log.isWarningEnabled(LOG_TAG)){
                Log.w(LOG_TAG, ex.getMessage(), ex);
            }
        }
    }
    
}
