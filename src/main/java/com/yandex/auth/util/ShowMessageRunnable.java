package com.yandex.auth.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Класс показывает информационное сообщение на переданной Activity.
 */
public final class ShowMessageRunnable implements Runnable {
    private Activity activity;
    private String message;

    public ShowMessageRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    /**
     * Run this on a thread with a Looper, such as the activity's main thread, because Toast needs
     * one.
     */
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
