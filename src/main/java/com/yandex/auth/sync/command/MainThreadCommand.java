/*
 * Posts a MainThreadRunnable to the main looper so account-update listeners are notified on the
 * main thread; execute returns as soon as the post is queued.
 */
package com.yandex.auth.sync.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.auth.util.AppContext;

public final class MainThreadCommand extends SyncCommand {

    public MainThreadCommand(String name) {
        super(name);
    }

    /**
     * Package-private so MainThreadRunnable can read it through its owner.
     */
    Context context = AppContext.getInstance();

    @Override
    public final void execute() {

        // A handler bound to the main looper works from any calling thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new MainThreadRunnable(this));
    }

}
