/*
 * Reads a retail token from the content provider named by authority and stores it in the
 * registration preferences. authority is package-private and is set by IntentCommandParser or
 * RetailAuthorityCommand before execute runs.
 */
package com.yandex.auth.sync.command;

import android.content.Context;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.sync.database.AccountDatabaseContract;
import com.yandex.auth.sync.database.ProviderDatabase;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.UriUtils;

public class RetailTokenCommand extends SyncCommand {

    String authority;

    private static final String TAG = AuthUtils.getClassName(RetailTokenCommand.class);

    public RetailTokenCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {

        // This app's own authority is skipped; equals is called on the contract's value, so a null
        // authority reaches the else branch.
        if (AccountDatabaseContract.getAuthority().equals(authority)) {
            // do not handle self
        } else {

            String token = null;

            // A null authority leaves token null, so nothing is stored.
            if (authority != null) {

                final Context context = AppContext.getInstance();

                token = new ProviderDatabase(context.getContentResolver())
                        .getRetailToken(UriUtils.buildContentUri(authority, "retail"));
            }

            // A missing token never overwrites or clears the stored one; clearing is done by
            // ClearRetailCommand.
            if (token != null) {
                new StringBuilder("Got retail token ").append(token).append(" from authority ").append(authority);
                RegistrationPrefs.setRetailToken(AuthHelper.getRegistrationPreferences(), token);
            }
        }
    }
}
