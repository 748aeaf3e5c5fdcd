/*
 * Background service that turns each incoming intent into sync commands and runs them on the
 * service's worker thread. Commands from the default parser and the intent parser are merged into
 * one collection and executed in a single call.
 */
package com.yandex.auth.sync;

import android.app.IntentService;
import android.content.Intent;

import com.yandex.auth.sync.command.DefaultCommandParser;
import com.yandex.auth.sync.command.IntentCommandParser;
import com.yandex.auth.sync.command.SyncCommand;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.async.CommandExecutor;

import java.util.Collection;

public class BackupAccountsService extends IntentService {
    private static final String TAG = AuthUtils.getClassName(BackupAccountsService.class);

    public BackupAccountsService() {
        super(TAG);
        // With redelivery on, the system restarts the service with the same intent if its process
        // dies before onHandleIntent returns.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new StringBuilder("onHandleIntent: ").append(intent);
        // Runs on every intent, before any parsing.
        AppContext.initialize(this);
        if (intent != null) {
            Collection<SyncCommand> commands = DefaultCommandParser.getInstance().parse(intent);
            // addAll requires the collection returned by the default parser to be mutable.
            commands.addAll(IntentCommandParser.getInstance().parse(intent));
            CommandExecutor.getInstance().executeCommands(commands);
        }
    }
}
