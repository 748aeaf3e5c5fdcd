/*
 * Holds the startup identifiers and hands them to registered callbacks once they are ready.
 * Callbacks wait in two weak-keyed maps, one for the identifier scope and one for the full scope.
 * Registering asks the startup controller for an update when that scope is not ready.
 * updateFromBundle applies and saves new values. The constructor, both register methods and
 * updateFromBundle all end with notifyCallbacks, which takes the ready callbacks out under the
 * lock and calls them outside it.
 */
package com.yandex.metrica.impl.startup;

import android.content.Context;
import android.os.Bundle;

import com.yandex.metrica.IIdentifierCallback;
import com.yandex.metrica.impl.StartupController;
import com.yandex.metrica.impl.preferences.IdentifierPreferences;
import com.yandex.metrica.impl.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class StartupIdentifierController
        implements IdentifierSource {

    private final Object lock = new Object();
    /**
     * Weak keys let a callback that nothing else references drop out without being notified; the
     * map values are unused.
     */
    private final Map<IIdentifierCallback, Object> identifierCallbacks = new WeakHashMap<IIdentifierCallback, Object>();
    private final Map<IIdentifierCallback, Object> allCallbacks = new WeakHashMap<IIdentifierCallback, Object>();

    private final StartupController controller;
    private final StartupIdentifiers identifiers;
    private final IdentifierPreferences preferences;

    public StartupIdentifierController(StartupController controller, Context context, String defaultUuid) {
        this.controller = controller;
        this.preferences = new IdentifierPreferences(context.getApplicationContext());
        this.identifiers = new StartupIdentifiers(context.getApplicationContext(), preferences, defaultUuid);
        notifyCallbacks();
    }

    @Override
    public String getDeviceId() {
        return identifiers.getDeviceId();
    }

    @Override
    public String getUuid() {
        // The uuid is read straight from preferences, not through identifiers.
        return preferences.getStoredValue();
    }

    @Override
    public String getDeviceIdHash() {
        return identifiers.getDeviceIdHash();
    }

    public long getServerTime() {
        // Device time in seconds plus the stored offset, e.g. 1000 with an offset of -30 gives
        // 970.
        return TimeUtils.currentDeviceTimeSec() + identifiers.getServerTimeOffset();
    }

    public void registerIdentifierCallback(IIdentifierCallback callback) {
        synchronized (lock) {
            identifierCallbacks.put(callback, null);
            // If the scope is already ready, no update is requested, and the notifyCallbacks call
            // below delivers to the new callback at once.
            if (!identifiers.isReady(StartupIdentifiers.Scope.IDENTIFIERS)) {
                controller.requestUpdate();
            }
        }
        notifyCallbacks();
    }

    public void registerAllIdentifiersCallback(IIdentifierCallback callback) {
        synchronized (lock) {
            allCallbacks.put(callback, null);
            if (!identifiers.isReady(StartupIdentifiers.Scope.ALL)) {
                controller.requestUpdate();
            }
        }
        notifyCallbacks();
    }

    public void updateFromBundle(Bundle bundle) {
        synchronized (lock) {
            identifiers.update(bundle);
            // Update and save both run under the lock, so notifyCallbacks never reads a
            // half-applied update.
            identifiers.save();
        }
        notifyCallbacks();
    }

    public void requestIdentifierUpdate() {
        // Requests an update when the full scope is missing, when the values did not come from
        // storage, or when they have expired. The check runs without the lock.
        if (!identifiers.isReady(StartupIdentifiers.Scope.ALL)
                || identifiers.getSource() != ValueSource.STORED
                || identifiers.isExpired()) {
            controller.requestUpdate();
        }
    }

    void notifyCallbacks() {
        final WeakHashMap<IIdentifierCallback, Object> identifierCallbacksCopy = new WeakHashMap<IIdentifierCallback, Object>();
        final HashMap<String, String> identifiersValues = new HashMap<String, String>();
        final WeakHashMap<IIdentifierCallback, Object> allCallbacksCopy = new WeakHashMap<IIdentifierCallback, Object>();
        final HashMap<String, String> allValues = new HashMap<String, String>();
        synchronized (lock) {
            if (identifiers.isReady(StartupIdentifiers.Scope.IDENTIFIERS)) {
                identifierCallbacksCopy.putAll(identifierCallbacks);
                // Clearing under the lock makes delivery one-shot: each callback is called once,
                // then forgotten until it registers again.
                identifierCallbacks.clear();
                identifiers.fillIdentifiers(identifiersValues);
            }
            if (identifiers.isReady(StartupIdentifiers.Scope.ALL)) {
                allCallbacksCopy.putAll(allCallbacks);
                allCallbacks.clear();
                identifiers.fillAll(allValues);
            }
        }

        // Callbacks run outside the lock, so a slow callback does not hold up registration or
        // updates on other threads.
        for (IIdentifierCallback callback : identifierCallbacksCopy.keySet()) {
            callback.onReceive(new HashMap<String, String>(identifiersValues));
        }

        for (IIdentifierCallback callback : allCallbacksCopy.keySet()) {
            callback.onReceive(new HashMap<String, String>(allValues));
        }

        // Copies are cleared after delivery; each callback was given its own value map.
        identifierCallbacksCopy.clear();
        identifiersValues.clear();

        allCallbacksCopy.clear();
        allValues.clear();
    }
}
