/*
 * Holds one eagerly made flag for the whole process, and volatile makes a write on one thread
 * visible to readers on other threads.
 */
package com.yandex.auth.sync;

/**
 * Set while this app takes over the authenticator service, so that the account changes of the
 * switch-over are not synced.
 */
public final class BootState {

    private static final BootState instance = new BootState();

    public volatile boolean bootInProgress;

    private BootState() {
    }

    public static BootState getInstance() {
        return instance;
    }
}
