package com.yandex.auth.async;

import java.util.Collection;

/**
 * Таск для {@link CommandExecutor}а, который выполняет все команды.
 *
 * Run the batch of {@link SyncCommand}s.
 */
final class CommandBatchRunnable implements Runnable {

    private CommandExecutor executor;

    private Collection commands;

    CommandBatchRunnable(CommandExecutor executor, Collection commands) {
        this.executor = executor;
        this.commands = commands;
    }

    @Override
    public final void run() {
        executor.executeCommands(commands);
    }

}
