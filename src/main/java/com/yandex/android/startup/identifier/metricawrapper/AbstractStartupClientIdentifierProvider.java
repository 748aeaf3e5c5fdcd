/*
 * Builds all four request styles of the provider interface on one abstract method,
 * requestStartupClientIdentifierData, which a subclass implements to start a request and return a
 * Future. The blocking form waits on that Future, and the future form returns it as is. The
 * callback form passes the callback through. The legacy form wraps the legacy callback and the
 * resulting Future in adapter classes, so the result comes back as a Future of Bundle.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import android.content.Context;
import android.os.Bundle;

import com.yandex.android.startup.identifier.StartupClientIdentifierCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierDescription;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

abstract class AbstractStartupClientIdentifierProvider implements StartupClientIdentifierProvider {

    /**
     * A null Future yields null. Interruption and execution failure do not propagate: both become
     * an UNKNOWN result that carries the exception message. The interrupt flag is set again so
     * that code further up can still see it.
     */
    protected StartupClientIdentifierData getDataFromFuture(Future<StartupClientIdentifierData> startupDataFuture) {
        StartupClientIdentifierData result = null;
        if (startupDataFuture != null) {
            try {
                result = startupDataFuture.get();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                result = new StartupClientIdentifierDataImpl(StartupClientIdentifierDescription.ErrorCode.UNKNOWN,
                                                             ex.getMessage());
            } catch (ExecutionException ex) {
                result = new StartupClientIdentifierDataImpl(StartupClientIdentifierDescription.ErrorCode.UNKNOWN,
                                                             ex.getMessage());
            }
        }
        return result;
    }

    @Override
    public StartupClientIdentifierData requestBlocking(Context context) {
        // No callback is passed, so this method gets the result through the Future it waits on.
        return getDataFromFuture(requestStartupClientIdentifierData(context, null));
    }

    @Override
    public Future<StartupClientIdentifierData> requestFuture(Context context) {
        return requestStartupClientIdentifierData(context, null);
    }

    @Override
    public void requestCallback(Context context, StartupClientIdentifierDataCallback callback) {
        requestStartupClientIdentifierData(context, callback);
    }

    @Override
    public Future<Bundle> requestStartupClientIdentifier(final Context context,
                                                         final StartupClientIdentifierCallback callback) {
        return new LegacyFutureAdapter(requestStartupClientIdentifierData(context, new LegacyCallbackAdapter(callback)));
    }

    protected abstract Future<StartupClientIdentifierData> requestStartupClientIdentifierData(
            Context context, StartupClientIdentifierDataCallback callback);
}
