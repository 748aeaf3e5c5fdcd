/*
 * Reacts to the system's login-accounts-changed broadcast by queuing one sync command. It accepts
 * every intent it receives, wraps the intent's action in an IntentSyncCommand marked as an
 * accounts change, and hands the single-item list to the shared CommandExecutor.
 */
package com.yandex.auth.receivers;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.yandex.auth.async.CommandExecutor;
import com.yandex.auth.sync.command.IntentSyncCommand;
import com.yandex.auth.sync.command.SyncCommand;
import com.yandex.auth.util.AuthUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * broadcasts about the account change
 */
public class AccountChangedReceiver extends AuthenticationServiceReceiver {
    static {
        AuthUtils.getClassName(AccountChangedReceiver.class);
    }

    @Override
    public final boolean accepts(Context context, Intent intent) {
        return true;
    }

    @Override
    public final void handle(Context context, Intent intent) {
        List<SyncCommand> commands = new ArrayList<>();

        IntentSyncCommand syncCommand = new IntentSyncCommand(intent.getAction());
        syncCommand.accountsChanged = true;
        commands.add(syncCommand);

        CommandExecutor.getInstance().submitCommands(commands);
    }

    @NonNull
    @Override
    public final Collection<String> getIntentActions() {
        // This single action is the only one ReceiverRegistrar puts in this receiver's filter.
        return Arrays.asList(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
    }

    @Override
    public final String getDataScheme() {
        // Null means ReceiverRegistrar adds no data scheme, so the filter matches on action alone.
        return null;
    }
}
