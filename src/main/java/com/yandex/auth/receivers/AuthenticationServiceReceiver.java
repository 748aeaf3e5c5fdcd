/*
 * Base for the library's broadcast receivers: onReceive passes each intent to accepts and calls
 * handle only when accepts returns true. Subclasses also report their actions and data scheme,
 * from which ReceiverRegistrar builds intentFilter.
 */
package com.yandex.auth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.yandex.auth.util.AuthUtils;

import java.util.Collection;

public abstract class AuthenticationServiceReceiver extends BroadcastReceiver {
    static {
        AuthUtils.getClassName(AuthenticationServiceReceiver.class);
    }

    /**
     * ReceiverRegistrar builds this on first registration and reuses it after that.
     */
    IntentFilter intentFilter;

    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder("Got intent ").append(intent.toString());
        if (accepts(context, intent)) {
            handle(context, intent);
        }
    }

    public abstract boolean accepts(Context context, Intent intent);

    public abstract void handle(Context context, Intent intent);

    @NonNull
    public abstract Collection<String> getIntentActions();

    public abstract String getDataScheme();
}
