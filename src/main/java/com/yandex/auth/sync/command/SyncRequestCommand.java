/*
 * Asks the RemoteAuthClient singleton to bind its service, passing the application context and
 * this app's package name.
 */
package com.yandex.auth.sync.command;

import android.content.Context;

import com.yandex.auth.social.RemoteAuthClient;
import com.yandex.auth.util.AppContext;

public final class SyncRequestCommand extends SyncCommand {

    public SyncRequestCommand() {
        super(null);
    }

    @Override
    public final void execute() {
        final Context context = AppContext.getInstance();
        RemoteAuthClient client = RemoteAuthClient.getInstance();
        client.bindService(context, context.getPackageName());
    }
}
