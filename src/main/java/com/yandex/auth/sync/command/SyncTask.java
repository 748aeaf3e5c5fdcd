/*
 * Sync command that carries a retry counter, starting at 0, which IntentCommandParser sets from
 * the intent's "retry_count" extra.
 */
package com.yandex.auth.sync.command;

public abstract class SyncTask extends SyncCommand {

    public SyncTask(String name) {
        super(name);
    }

    public int retryCount = 0;

}
