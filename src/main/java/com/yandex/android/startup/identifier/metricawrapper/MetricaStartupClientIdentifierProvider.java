/*
 * Fetches the device id and uuid through the YandexMetrica internal API. Each request creates a
 * future and an adapter that is registered with the library. The adapter sits in a shared pending
 * list until identifiers arrive or it is cancelled. A check posted 50 ms later ends the request
 * with a network error if nothing has arrived and the device looks offline.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import android.content.Context;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierDescription;
import com.yandex.metrica.IIdentifierCallback;
import com.yandex.metrica.YandexMetricaInternal;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class MetricaStartupClientIdentifierProvider extends AbstractStartupClientIdentifierProvider {
    private static final int CACHED_IDENTIFIERS_TIMEOUT_MS = 50;

    /**
     * Copy-on-write, so cancelAll iterates over a snapshot while adapters add or remove themselves
     * without the loop failing.
     */
    private List<MetricaIdentifierCallbackAdapter> mPendingCallbacks = new CopyOnWriteArrayList<>();

    protected MetricaStartupClientIdentifierProvider() {
    }

    public MetricaStartupClientIdentifierProvider(Context context) {
        YandexMetricaInternal.initialize(context);
    }

    private void addPendingCallback(final MetricaIdentifierCallbackAdapter callback) {
        mPendingCallbacks.add(callback);
    }

    private void removePendingCallback(final MetricaIdentifierCallbackAdapter callback) {
        mPendingCallbacks.remove(callback);
    }

    /**
     * Returns null unless both identifiers are already stored; no request is made and no error
     * result is built.
     */
    public StartupClientIdentifierData get(Context context) {
        StartupClientIdentifierData result = null;
        String deviceId = YandexMetricaInternal.getDeviceId(context);
        String uuid = YandexMetricaInternal.getUuId(context);
        if (deviceId != null && uuid != null) {
            result = new StartupClientIdentifierDataImpl(deviceId, uuid);
        }
        return result;
    }

    public void cancelAll(StartupClientIdentifierDataCallback actualListener){
        for (MetricaIdentifierCallbackAdapter pendingCallback : mPendingCallbacks) {
            // Matches by reference, so every pending request with this exact listener is
            // cancelled. Passing null cancels the requests made without a callback, including
            // those from requestBlocking and requestFuture.
            if (pendingCallback.mListener == actualListener)
                pendingCallback.cancel();
        }
    }

    @Override
    public Future<StartupClientIdentifierData> requestStartupClientIdentifierData(final Context context,
                                                         final StartupClientIdentifierDataCallback callback) {
        final StartupClientIdentifiersFuture identifiersFuture = new StartupClientIdentifiersFuture();
        final MetricaIdentifierCallbackAdapter identifierCallback = new MetricaIdentifierCallbackAdapter(
            identifiersFuture, callback, this);
        // The adapter constructor has already added it to the pending list, so it is tracked
        // before the library can answer.
        YandexMetricaInternal.requestStartupIdentifiers(context, identifierCallback);
        HandlerFactory.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs once after the delay. If the network looks connected, or the permission to
                // check it is missing, nothing happens here and the request keeps waiting for the
                // library.
                if (!identifiersFuture.isDone() && !Util.isNetworkConnected(context)) {
                    // Cancelling first makes a later onReceive ignore its result, so the future
                    // and listener are not completed a second time.
                    identifierCallback.cancel();
                    StartupClientIdentifierData result = new StartupClientIdentifierDataImpl(
                        StartupClientIdentifierDescription.ErrorCode.NETWORK,
                        StartupClientIdentifierDescription.ErrorDescription.NETWORK);
                    identifiersFuture.onRequestStartupClientIdentifierComplete(result);
                    if (callback != null) {
                        callback.onRequestStartupClientIdentifierComplete(result);
                    }
                }
            }
        }, CACHED_IDENTIFIERS_TIMEOUT_MS);
        return identifiersFuture;
    }

    /**
     * Connects the library callback to one request's future and its optional listener. The
     * provider is held weakly, so the adapter does not keep it reachable.
     */
    private static class MetricaIdentifierCallbackAdapter implements IIdentifierCallback {

        private final Object mCancelLock = new Object();

        private StartupClientIdentifierDataCallback mListener;
        private StartupClientIdentifiersFuture mIdentifiersFuture;
        private boolean mCancelled;
        private WeakReference<MetricaStartupClientIdentifierProvider> mProviderRef;

        public MetricaIdentifierCallbackAdapter(StartupClientIdentifiersFuture identifiersFuture,
                                                StartupClientIdentifierDataCallback listener,
                                                MetricaStartupClientIdentifierProvider provider) {
            mIdentifiersFuture = identifiersFuture;
            mListener = listener;
            mCancelled = false;
            mProviderRef = new WeakReference<>(provider);
            provider.addPendingCallback(this);
        }

        public void cancel() {
            setCancelled(true);
            removeFromPending();
        }

        @Override
        public void onReceive(Map<String, String> params) {
            if (!isCancelled()) {
                // Missing keys give null ids, yet the result still reports OK, because the
                // two-string constructor always sets that code.
                String deviceId = params.get("yandex_mobile_metrica_device_id");
                String uuid = params.get("yandex_mobile_metrica_uuid");
                StartupClientIdentifierData result = new StartupClientIdentifierDataImpl(deviceId, uuid);
                mIdentifiersFuture.onRequestStartupClientIdentifierComplete(result);
                if (mListener != null) {
                    mListener.onRequestStartupClientIdentifierComplete(result);
                }
                removeFromPending();
            }
        }

        private void removeFromPending() {
            // If the provider has already been collected, there is no pending list left to clean
            // up.
            MetricaStartupClientIdentifierProvider provider = mProviderRef.get();
            if (provider != null) {
                provider.removePendingCallback(this);
            }
        }

        private void setCancelled(boolean cancelled) {
            synchronized (mCancelLock) {
                mCancelled = cancelled;
            }
        }

        private boolean isCancelled() {
            synchronized (mCancelLock) {
                return mCancelled;
            }
        }
    }
}
