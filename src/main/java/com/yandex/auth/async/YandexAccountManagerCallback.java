/*
 * Single-method callback, generic in the result type T.
 */
package com.yandex.auth.async;

/**
 * Gets the result of an asynchronous account-manager call, or null when it failed.
 */
public interface YandexAccountManagerCallback<T> {

    void run(T result);
}
