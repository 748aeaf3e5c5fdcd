package com.yandex.android.startup.identifier;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.Future;

/**
 * Three ways to get the same identifiers: block, hold a Future, or receive a callback.
 */
public interface StartupClientIdentifierProvider {

    /**
     * Requests client identifiers and waits for the result.
     *
     */
    StartupClientIdentifierData requestBlocking(Context context);

    /**
     * Schedule a request for client identifiers. Returns a Future which you can use to get the result.
     *
     */
    Future<StartupClientIdentifierData> requestFuture(Context context);

    /**
     * Schedule a request for client identifiers. The callback will be invoked when
     * result is received (or an error occurs).
     *
     */
    void requestCallback(Context context, StartupClientIdentifierDataCallback callback);

    /**
     * @deprecated use .requestBlocking, .requestFuture or .requestCallback instead.
     *
     * Schedule a request for client identifiers. The result is delivered as a Bundle.
     */
    @Deprecated
    Future<Bundle> requestStartupClientIdentifier(Context context, StartupClientIdentifierCallback callback);
}
