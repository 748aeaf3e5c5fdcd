/*
 * Relays package-added and package-changed broadcasts from trusted senders under library-specific
 * action names. On package-added it also asks AccountProviderLookup to wake the added package.
 * actionMap serves both as the relay table and, through its keys, as the set of registered
 * actions.
 */
package com.yandex.auth.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.sync.AccountProviderLookup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PackageActionReceiver extends AuthenticationServiceReceiver {
    private final Map<String, String> actionMap = new HashMap<String, String>();

    {
        actionMap.put(Intent.ACTION_PACKAGE_ADDED, "com.yandex.auth.action.AM_PACKAGE_ADDED");
        actionMap.put(Intent.ACTION_PACKAGE_CHANGED, "com.yandex.auth.action.AM_PACKAGE_CHANGED");
    }

    @Override
    public final boolean accepts(Context context, Intent intent) {
        return AuthHelper.isTrustedSender(context, intent, false);
    }

    @Override
    public final void handle(Context context, Intent intent) {
        final String action = actionMap.get(intent.getAction());
        if (action != null) {
            // Copying the original intent keeps the package data and extras in the rebroadcast, so
            // only the action changes.
            final Intent newIntent = new Intent(intent);
            newIntent.setAction(action);
            context.sendBroadcast(newIntent);
        }
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            // For package broadcasts the data URI has the form package:<name>, so the
            // scheme-specific part is the package name.
            AccountProviderLookup.wakeUp(context, intent.getData().getSchemeSpecificPart());
        }
    }

    @NonNull
    @Override
    public final Collection<String> getIntentActions() {
        return actionMap.keySet();
    }

    @Override
    public final String getDataScheme() {
        return "package";
    }
}
