/*
 * Copies accounts from another app's provider into this app's local accounts database. The source
 * comes from resolveUri, and when it is null, for example when this app owns the authenticator,
 * nothing happens.
 */
package com.yandex.auth.sync.command;

import android.net.Uri;

import com.yandex.auth.core.LocalAccount;
import com.yandex.auth.sync.database.AccountsDatabase;
import com.yandex.auth.util.AuthUtils;

import java.util.List;

public class BackupAccountsCommand extends AccountAwareCommand {

    private static final String TAG = AuthUtils.getClassName(BackupAccountsCommand.class);

    public BackupAccountsCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {
        Uri uri = resolveUri("account");

        if (uri != null) {
            AccountsDatabase db = new AccountsDatabase();
            // Pointing this instance at the resolved URI makes getAccounts read from the other
            // app.
            db.uri = uri;
            List<LocalAccount> accounts = db.getAccounts();

            // read accounts from remote

            new StringBuilder("Backup from ").append(uri).append(". Got ").append(accounts.size()).append(" accounts");

            // A new instance with uri left unassigned does the write, not the one pointed at the
            // source.
            db = new AccountsDatabase();

            db.saveAccounts(accounts);
        }
    }
}
