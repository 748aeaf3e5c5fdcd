/*
 * A Future that is completed through its callback method, which stores the result, sets a flag and
 * wakes all waiting threads under the instance monitor. Both get methods share doGet. doGet
 * refuses to block on the main thread, returns at once if a result is stored, and otherwise waits
 * once. Cancellation is not supported, so isDone depends only on whether a result has arrived.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import android.os.Looper;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierDescription;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class StartupClientIdentifiersFuture implements Future<StartupClientIdentifierData>,
                                                StartupClientIdentifierDataCallback {

    private StartupClientIdentifierData mStartupClientIdentifierData;
    private boolean mResultReceived;

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false; //Not supported
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        synchronized (this) {
            return mResultReceived || isCancelled();
        }
    }

    @Override
    public StartupClientIdentifierData get() throws InterruptedException, ExecutionException {
        StartupClientIdentifierData result;
        try {
            // Zero means no time limit, as with Object.wait(0). If the wait still ends without a
            // result, the exception becomes a TIMEOUT result instead of being thrown.
            result = doGet(0L);
        } catch (TimeoutException e) {
            result = new StartupClientIdentifierDataImpl(StartupClientIdentifierDescription.ErrorCode.TIMEOUT,
                                                         StartupClientIdentifierDescription.ErrorDescription.TIMEOUT);
        }
        return result;
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public StartupClientIdentifierData get(long timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The conversion truncates: 1500 microseconds becomes 1 ms, and anything under one
        // millisecond becomes 0, which doGet passes to wait as no limit.
        long timeoutMillis = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);
        return doGet(timeoutMillis);
    }

    private StartupClientIdentifierData doGet(long timeoutMillis)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The main-thread check applies only while no result is stored, so a completed future can
        // still be read there.
        if (isMainThread() && !isDone()) {
            throw new IllegalThreadStateException(
                    "Attempt to request identifiers blocking on the main thread. " +
                    "If you call Future.get() directly, check for Future.isDone() before");
        }

        synchronized (this) {
            if (mResultReceived) {
                return mStartupClientIdentifierData;
            } else {
                // Waits once, not in a loop, so any wakeup without a stored result ends in
                // TimeoutException.
                wait(timeoutMillis);
                if (mResultReceived) {
                    return mStartupClientIdentifierData;
                } else {
                    throw new TimeoutException();
                }
            }
        }
    }

    @Override
    public void onRequestStartupClientIdentifierComplete(StartupClientIdentifierData startupClientIdentifierData) {
        synchronized (this) {
            mResultReceived = true;
            mStartupClientIdentifierData = startupClientIdentifierData;
            notifyAll();
        }
    }
}
