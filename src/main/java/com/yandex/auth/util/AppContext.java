/*
 * Keeps a single process-wide ContextWrapper. initialize stores the first context passed in and
 * wakes any threads already blocked in getInstance, which wait on the shared lock until that
 * happens.
 */
package com.yandex.auth.util;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Thread safe singleton
 */
public class AppContext extends ContextWrapper {

    private static volatile AppContext instance;
    private final static String TAG = AuthUtils.getClassName(AppContext.class);
    private static final Object lock = new Object();

    private AppContext(Context context) {
        super(context);
    }

    public static void initialize(Context context) {
        // The check is repeated under the lock, so only the first context is kept and later calls
        // are ignored.
        if (instance == null ) {
            synchronized(lock) {
                if ( instance == null) {

                    instance = new AppContext(context);

                    lock.notifyAll();
                }
            }
        }
    }

    public static AppContext getInstance() {
        // The loop re-checks after a wakeup or a swallowed interrupt, so a caller returns only
        // once an instance exists.
        while (instance == null) {
            synchronized (lock) {
                try {
                    if (instance == null) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    // nothing to do
                }
            }
        }
        return instance;
    }
}
