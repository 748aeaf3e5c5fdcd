package com.yandex.auth.sync;

import android.app.IntentService;
import android.content.Intent;

import com.yandex.auth.sync.command.CommandFactory;
import com.yandex.auth.sync.command.RetailCommandFactory;
import com.yandex.auth.sync.command.SyncCommand;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.async.CommandExecutor;

import java.util.Collection;

public class BackupAccountsService extends IntentService {
    private static final String TAG = AuthUtils.classTag(BackupAccountsService.class);

    public BackupAccountsService() {
        super(TAG);
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new StringBuilder("onHandleIntent: ").append(intent);
        AppContext.init(this);
        if (intent != null) {
            Collection<SyncCommand> commands = CommandFactory.getInstance().fromIntent(intent);
            commands.addAll(RetailCommandFactory.getInstance().fromIntent(intent));
            CommandExecutor.getInstance().executeCommands(commands);
        }
    }
}
