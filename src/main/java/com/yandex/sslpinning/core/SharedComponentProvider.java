/*
 * Lazily creates one network handler, one pin container and one update manager per process, all
 * under the class lock; the update manager is built from the other two.
 */
package com.yandex.sslpinning.core;

import java.io.IOException;
import java.security.GeneralSecurityException;

import com.yandex.sslpinning.core.tinynet.NetworkHandler;

/**
 * The handler, pin lists and update manager of the default update URL, one of each per process,
 * so that every channel with default settings shares them.
 */
class SharedComponentProvider {

    private static NetworkHandler sNetworkHandler;
    private static PinsContainer sPinsContainer;
    private static UpdateManager sUpdateManager;

    /**
     * @return null when the handler can't be made; pins are then not updated
     */
    static synchronized NetworkHandler getSharedNetworkHandler(TrustContext trustContext) {
        if (sNetworkHandler == null) {
            try {
                sNetworkHandler = trustContext.createNetworkHandler();
            } catch (GeneralSecurityException | IOException e) {
                android.util.Log.w("SharedComponentProvider", "no pin update channel", e);
            }
        }
        return sNetworkHandler;
    }

    static synchronized PinsContainer getSharedPinsContainer(TrustContext trustContext) {
        if (sPinsContainer == null) {
            try {
                sPinsContainer = new CustomPinsContainer(trustContext, new TrustConfiguration().getUpdatePinsUrl());
            } catch (IOException e) {
                // A file that can't be read or created falls back to memory-only pins, which last
                // only for this process and are not retried.
                sPinsContainer = new MemoryPinsContainer();
            }
        }
        return sPinsContainer;
    }

    static synchronized UpdateManager getSharedUpdateManager(TrustContext trustContext) {
        if (sUpdateManager == null) {
            sUpdateManager = new UpdateManager(trustContext, getSharedPinsContainer(trustContext),
                    getSharedNetworkHandler(trustContext), new TrustConfiguration());
        }
        return sUpdateManager;
    }
}
