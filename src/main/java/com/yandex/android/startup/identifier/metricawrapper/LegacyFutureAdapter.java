/*
 * Wraps a Future of StartupClientIdentifierData as a Future of Bundle. Cancellation and status
 * queries go straight to the wrapped future, and the value is converted only when get is called.
 * Exceptions from the wrapped get, interruption and timeout included, reach the caller unchanged.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import android.os.Bundle;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Gives the result of a data Future as a legacy Bundle.
 */
@SuppressWarnings("deprecation")
class LegacyFutureAdapter implements Future<Bundle> {

    private final Future<StartupClientIdentifierData> mFuture;

    LegacyFutureAdapter(Future<StartupClientIdentifierData> future) {
        mFuture = future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return mFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
        return mFuture.isDone();
    }

    @Override
    public Bundle get() throws InterruptedException, ExecutionException {
        // Converts on every call, after the wrapped get has returned.
        return Util.identifierToBundle(mFuture.get());
    }

    @Override
    public Bundle get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The wrapped future enforces the timeout, and the conversion time is not counted against
        // it.
        return Util.identifierToBundle(mFuture.get(timeout, unit));
    }
}
