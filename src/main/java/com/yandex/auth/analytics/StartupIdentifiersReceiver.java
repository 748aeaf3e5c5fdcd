/*
 * Passes identifier requests and results between components as ResultReceiver messages and uses
 * the startup identifier provider. A request (code 101) carries the requester's own
 * ResultReceiver, and the provider is asked for a callback. When the callback arrives, each
 * still-referenced pending receiver is sent code 102 with status "ok" and the identifiers. A code
 * 102 arriving here completes every registered IdentifiersFuture. Receivers and futures are held
 * by weak references, and entries whose objects were collected are skipped.
 */
package com.yandex.auth.analytics;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class StartupIdentifiersReceiver extends ResultReceiver implements StartupClientIdentifierDataCallback {
    private static final String tag = AuthUtils.getClassName(StartupIdentifiersReceiver.class);

    private static volatile StartupIdentifiersReceiver instance;
    /**
     * Futures waiting for a 102 result; the list is emptied after each delivery, so a future must
     * be added before the result arrives.
     */
    public Collection<WeakReference<IdentifiersFuture>> futures = new ArrayList<WeakReference<IdentifiersFuture>>();

    /**
     * Guarded by callbackLock, both in the 101 branch and in the provider callback.
     */
    private static Collection<WeakReference<ResultReceiver>> pendingReceivers = new ArrayList<WeakReference<ResultReceiver>>();

    private static final Object receiversLock = new Object();
    private static final Object callbackLock = new Object();

    /**
     * Double-checked creation; instance is volatile, so the fully built object is what other
     * threads see.
     */
    public static StartupIdentifiersReceiver getInstance() {
        if(instance == null) {
            synchronized (receiversLock) {
                if(instance == null)
                    instance = new StartupIdentifiersReceiver();
            }
        }
        return instance;
    }

    private StartupIdentifiersReceiver() {
        super(null);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // 101: identifiers requested, 102: identifiers result
        if(resultCode == 101) {
            if(resultData.containsKey("receiver")) {
                // Must be non-null when the key is present, since the no-provider branch sends to
                // it directly.
                ResultReceiver receiver = resultData.getParcelable("receiver");
                StartupClientIdentifierProvider provider = AuthHelper.startupIdentifierProvider;
                if(provider != null) {
                    synchronized (callbackLock) {
                        pendingReceivers.add(new WeakReference<ResultReceiver>(receiver));
                    }
                    provider.requestCallback(AppContext.getInstance(), this);
                }
                else {
                    // Replies at once with 102 and no identifiers bundle; when such a reply
                    // reaches notifyFutures, futures complete with both ids null.
                    Bundle out = new Bundle();
                    out.putString("status", "no_provider");
                    receiver.send(102, out);
                }
            }
        }
        else if(resultCode == 102) {
            notifyFutures(resultData);
        }
    }

    private void notifyFutures(Bundle resultData) {
        Bundle identifiers = null;
        try {
            // A missing or unreadable "identifiers" entry leaves null, which DeviceIdentifiers
            // turns into null ids.
            if (resultData.containsKey("identifiers"))
                identifiers = resultData.getBundle("identifiers");
        } catch (Exception e) {}
        for (WeakReference<IdentifiersFuture> weakReference : futures) {
            IdentifiersFuture future = weakReference.get();
            if(future != null) {

                // Each future gets its own DeviceIdentifiers object built from the same Bundle.
                DeviceIdentifiers identifiers1 = new DeviceIdentifiers(identifiers);

                // Setting the fields and notifying under the future's monitor matches the monitor
                // that awaitIdentifiersWithin waits on.
                synchronized (future) {
                    future.done = true;
                    future.identifiers = identifiers1;
                    future.notifyAll();
                }
            }
        }
        futures.clear();
    }

    @Override
    public void onRequestStartupClientIdentifierComplete(StartupClientIdentifierData identifierData) {
        synchronized (callbackLock) {
            // Every live pending receiver gets the same result; a failure sending to one is
            // logged, and the rest are still served.
            for (WeakReference<ResultReceiver> resultReceiverWeakReference : pendingReceivers) {
                ResultReceiver receiver = resultReceiverWeakReference.get();
                if (receiver != null) {
                    try {
                        DeviceIdentifiers identifiers = new DeviceIdentifiers(identifierData);
                        Bundle out = new Bundle();
                        out.putString("status", "ok");
                        Bundle identifiersBundle = new Bundle();
                        identifiersBundle.putString("device_id", identifiers.deviceId);
                        identifiersBundle.putString("uuid", identifiers.uuid);
                        out.putBundle("identifiers", identifiersBundle);
                        receiver.send(102, out);
                    } catch (Exception e) {
                        AuthUtils.logException(e);
                    }
                }
            }
        }
    }
}
