/*
 * Lets a caller block until StartupIdentifiersReceiver delivers device identifiers. The receiver
 * sets done and identifiers while holding this object's monitor, then calls notifyAll. The await
 * methods read those fields under the same monitor. Blocking calls on the main thread are refused
 * unless the result is already present, and the future cannot be cancelled.
 */
package com.yandex.auth.analytics;

import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class IdentifiersFuture implements Future {
    /**
     * Written by StartupIdentifiersReceiver.notifyFutures and read here only under the monitor.
     */
    DeviceIdentifiers identifiers;
    boolean done;

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        return awaitIdentifiers();
    }

    @Override
    public final Object get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return awaitIdentifiersWithTimeout(timeout, timeUnit);
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final boolean isDone() {
        boolean done;
        synchronized(this) {
            done = this.done || isCancelled();
        }
        return done;
    }

    private DeviceIdentifiers awaitIdentifiers() throws InterruptedException, ExecutionException {
        DeviceIdentifiers identifiers = null;
        try {
            // A zero timeout makes wait block until notified; one wake-up without a result returns
            // null instead of throwing.
            identifiers = awaitIdentifiersWithin(0);
        } catch (TimeoutException e) {}
        return identifiers;
    }

    public final DeviceIdentifiers awaitIdentifiersWithTimeout(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // Example: 2 seconds becomes 2000 ms; anything under 1 ms rounds down to 0 and so waits
        // with no limit.
        return awaitIdentifiersWithin(TimeUnit.MILLISECONDS.convert(timeout, timeUnit));
    }

    private DeviceIdentifiers awaitIdentifiersWithin(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
        boolean onMainTread = Looper.myLooper() == Looper.getMainLooper();
        // Throws IllegalThreadStateException on the main thread unless done is already true.
        if (onMainTread && !isDone()) {
            throw new IllegalThreadStateException("Attempt to request identifiers blocking on the main thread. If you call Future.get() directly, check for Future.isDone() before");
        } else {
            synchronized(this) {
                DeviceIdentifiers identifiers;
            if(this.done) {
                identifiers = this.identifiers;
            } else {
                // Waits once; if woken or timed out without a result it throws TimeoutException
                // rather than waiting again.
                wait(timeout);
                if (this.done) {
                    identifiers = this.identifiers;
                } else {
                    throw new TimeoutException();
                }
            }
            return  identifiers;
            }
        }
    }
}
