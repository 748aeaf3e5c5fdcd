/*
 * Runnable that starts a service from a stored intent when the scheduler's Handler runs it; it
 * keeps references to the intent and context until then.
 */
package com.yandex.auth.sync;

import android.content.Context;
import android.content.Intent;

final class IntentStarter implements Runnable {
    private Intent intent;
    private Context context;

    IntentStarter(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    public final void run() {
        new StringBuilder("Start service: ").append(intent);
        context.startService(intent);
    }
}
