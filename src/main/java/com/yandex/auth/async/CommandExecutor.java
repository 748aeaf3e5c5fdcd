/*
 * Runs batches of sync commands off the caller's thread, in submission order, on one single-thread
 * executor owned by a lazily created singleton. submitCommands wraps a non-empty batch in a
 * CommandBatchRunnable, which calls back into executeCommands on the executor thread. submit
 * queues other work on the same thread, so that work is ordered with the batches.
 */
package com.yandex.auth.async;

import com.yandex.auth.analytics.ErrorReporter;
import com.yandex.auth.sync.command.SyncCommand;
import com.yandex.auth.util.AuthUtils;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Выполняет команды последовательно в асинхронном режиме.
 */
public class CommandExecutor {
    static {
        AuthUtils.getClassName(CommandExecutor.class);
    }

    private static final Object lock = new Object();

    private static volatile CommandExecutor instance;

    /**
     * Поток, в котором выполняется команда (-ы).
     */
    private ExecutorService executor;

    /**
     * Создание объекта поюисходит только здесь.
     * Потому что для каждого инстанса мы создаем поток (в {@link #executor}).
     */
    private CommandExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * @return текущий инстанс
     */
    public static CommandExecutor getInstance() {
        // Double-checked locking: instance is volatile, and the second null check under the lock
        // stops two threads from each creating an executor thread.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CommandExecutor();
                }
            }
        }
        return instance;
    }

    public final Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    /**
     * Асинхронно отправляет в выполнение порцию команд.
     *
     * @param commands порция команд
     */
    public final void submitCommands(Collection<SyncCommand> commands) {
        new StringBuilder("Start submit commands: ").append(commands);
        // Batches that AuthUtils.isCollectionEmpty reports as empty are not queued at all.
        if (!AuthUtils.isCollectionEmpty(commands)) {
            executor.execute(new CommandBatchRunnable(this, commands));
        }
        new StringBuilder("Finish submit commands: ").append(commands);
    }

    /**
     * Последовательно выполняет команды.
     */
    public synchronized final void executeCommands(Collection<SyncCommand> commands) {
        // Synchronized, so a direct caller cannot overlap the executor thread. Null entries are
        // skipped, and onFinish runs only after execute returns normally. An IllegalStateException
        // escapes and abandons the rest of the batch; any other exception is reported and the next
        // command still runs.
        for (SyncCommand command : commands) {
            if (command != null) {
                try {
                    new StringBuilder("Will execute command: ").append(command.getName());
                    command.execute();
                    command.onFinish();
                } catch (IllegalStateException e) {
                    throw e;
                } catch (Exception e) {
                    ErrorReporter.reportUnexpectedException(e);
                } finally {
                    new StringBuilder("Did execute command: ").append(command.getName());
                }
            }
        }
    }

}
