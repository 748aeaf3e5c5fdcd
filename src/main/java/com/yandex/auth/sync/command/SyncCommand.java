/*
 * Base for every sync command: a name, an execute method that does the work, and an onFinish hook
 * that does nothing unless overridden. The name may be null.
 */
package com.yandex.auth.sync.command;

public abstract class SyncCommand {

    private final String name;

    public SyncCommand(String name) {
        this.name = name;
    }

    public abstract void execute();

    public void onFinish() {
    }

    public String getName() {
        return name;
    }

}
