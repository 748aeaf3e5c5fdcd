/*
 * Registers receivers with a Context and keeps every registered receiver in a list. Each
 * receiver's IntentFilter is built from its actions and optional data scheme only on first use.
 */
package com.yandex.auth.receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class ReceiverRegistrar {

    @NonNull public final List<AuthenticationServiceReceiver> receivers;

    public ReceiverRegistrar () {
        receivers = new ArrayList<>();
    }

    public final void register(@NonNull final Context context, AuthenticationServiceReceiver receiver) {
        if (receiver.intentFilter == null) {
            receiver.intentFilter = new IntentFilter();
            for (final String action : receiver.getIntentActions()) {
                receiver.intentFilter.addAction(action);
            }
            // A data scheme narrows the filter, so matching intents must then carry a data URI
            // with this scheme, as package broadcasts do.
            if (receiver.getDataScheme() != null) {
                receiver.intentFilter.addDataScheme(receiver.getDataScheme());
            }
        }
        context.registerReceiver(receiver, receiver.intentFilter);
        receivers.add(receiver);
    }
}
