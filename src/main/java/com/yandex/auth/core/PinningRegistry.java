/*
 * Builds the channel from the application context on the first getInstance and keeps it for the
 * process. Listeners attach to that channel's trust manager, so each addListener needs a matching
 * removeListener.
 */
package com.yandex.auth.core;

import com.android.volley.RequestQueue;
import com.yandex.auth.util.AppContext;
import com.yandex.sslpinning.core.NetworkChannel;
import com.yandex.sslpinning.core.NetworkVolleyChannelBuilder;
import com.yandex.sslpinning.core.PinningListener;

/**
 * The library's one pinned network channel: its Volley queue carries every request of the
 * library, and its trust manager tells the registered listeners of untrusted chains.
 */
public final class PinningRegistry {

    private static PinningRegistry instance;

    public final NetworkChannel<RequestQueue> networkProvider;

    private PinningRegistry() {
        networkProvider = new NetworkVolleyChannelBuilder(AppContext.getInstance()).build();
    }

    /**
     * Synchronized so that two first calls at once build only one channel.
     */
    public static synchronized PinningRegistry getInstance() {
        if (instance == null) {
            instance = new PinningRegistry();
        }
        return instance;
    }

    public void addListener(PinningListener listener) {
        networkProvider.getTrustManager().addPinningListener(listener);
    }

    public void removeListener(PinningListener listener) {
        networkProvider.getTrustManager().removePinningListener(listener);
    }
}
