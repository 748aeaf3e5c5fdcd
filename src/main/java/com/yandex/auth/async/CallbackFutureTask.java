/*
 * FutureTask that hands its result to a callback once complete. done() runs on the thread that
 * finishes or cancels the task, where get() no longer blocks, and a failure or cancellation
 * delivers null.
 */
package com.yandex.auth.async;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Вызывает {@link YandexAccountManagerCallback} после выполнения задачи.
 */
public final class CallbackFutureTask<T> extends FutureTask<T> {
    private YandexAccountManagerCallback<T> callback;

    public CallbackFutureTask(YandexAccountManagerCallback<T> callback, Callable<T> callable) {
        super(callable);
        this.callback = callback;
    }

    @Override
    protected final void done() {
        super.done();
        if (callback != null) {
            T result = null;
            try {
                result = get();
            } catch (Exception e) {
                // при ошибке колбэк получает null
            }
            callback.run(result);
        }
    }
}
