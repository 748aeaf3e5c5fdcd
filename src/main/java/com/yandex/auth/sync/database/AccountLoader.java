/*
 * Builds the local account list from the system AccountManager and then fills in missing passwords
 * from content providers. loadAccounts reads accounts of the old and current system types, each
 * with an empty password. It then queries the app's own account URI and, if passwords are still
 * missing, each provider found by AccountProviderLookup, stopping once no password is missing.
 * Passwords are matched by account name and written into the existing LocalAccount objects, so the
 * returned list is the one that was filled.
 */
package com.yandex.auth.sync.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.analytics.ErrorReporter;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.core.LocalAccount;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.sync.AccountProviderLookup;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.UriUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccountLoader {
    private static final String TAG = AuthUtils.getClassName(AccountLoader.class);

    public static Collection<LocalAccount> loadAccounts() {
        Collection<LocalAccount> result = new ArrayList<LocalAccount>();
        try {
            AccountManager manager = AccountManager.get(AppContext.getInstance());
            // Old-type accounts come first in the result, then current-type accounts; an account
            // present under both types is kept as two separate entries.
            Account[] oldAccounts = manager.getAccountsByType(Authenticator.getOldAccountTypeInSystem());

            Account[] accounts = manager.getAccountsByType(Authenticator.getCurrentAccountTypeInSystem());
            // Accounts without an account_type user-data entry get managed_v1 if they are of the
            // old type and login if they are of the current type.
            result.addAll(readAccounts(oldAccounts, "managed_v1", manager));
            result.addAll(readAccounts(accounts, "login", manager));

            if (hasInvalidPassword(result)) {
                Context context = AppContext.getInstance();
                fillPasswords(context, result, AuthHelper.getAccountUri());
            }

            fillFromProviders(result);

        } catch (SecurityException ex) {
            ErrorReporter.reportAccountSecurityException(ex);
        }
        return result;
    }

    private static Collection<LocalAccount> readAccounts(Account[] systemAccounts, String defaultAccountType, AccountManager manager) {
        Collection<LocalAccount> result = new ArrayList<LocalAccount>();
        AmTypes.Affinity affinity;
        for (Account systemAccount : systemAccounts) {
            String accountType = manager.getUserData(systemAccount, "account_type");
            if (null == accountType) accountType = defaultAccountType;
            affinity = AmTypes.Affinity.getValue(manager.getUserData(systemAccount, "affinity"));
            ExtraDataBase extraData = AuthHelper.createStringAccountData(manager.getUserData(systemAccount,
                    "extra_data"));
            // The password starts as an empty string; fillPasswords may replace it later.
            result.add(new LocalAccount(systemAccount.name, "", accountType, extraData, affinity));
        }
        return result;
    }

    private static boolean hasInvalidPassword(Collection<LocalAccount> accounts) {
        for (LocalAccount account : accounts) {
            if (!account.hasValidPassword()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A provider is queried only while at least one account still lacks a valid password. The loop
     * breaks at the first check that finds none missing, so with no missing passwords no provider
     * is queried.
     */
    private static void fillFromProviders(Collection<LocalAccount> result) {
        Context context = AppContext.getInstance();
        Collection<ProviderInfo> providers = AccountProviderLookup.getProvidersForPackages(context
                .getPackageManager(), context.getPackageName());
        for (ProviderInfo info : providers) {
            if (hasInvalidPassword(result)) {
                fillPasswords(context, result, UriUtils.getAccountUri(info.authority));
            } else {
                break;
            }
        }
    }

    private static void fillPasswords(Context context, Collection<LocalAccount> result, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // noinspection resource
            cursor = contentResolver.query(uri, null, null, null, null);

            List<LocalAccount> accounts = AccountsDatabase.parseCursor(cursor);

            // Only accounts without a valid password are updated, each taking the first provider
            // row with the same name whose password is valid. Rows whose names are not already in
            // the result are ignored, so providers never add accounts.
            for (LocalAccount account : result) {
                if (account.hasValidPassword()) {
                    continue;
                }
                for (LocalAccount acc : accounts) {
                    if (account.name.equals(acc.name) && acc.hasValidPassword()) {
                        account.mXtoken = acc.getPassword();
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        } finally {
            // Any failure during the query or matching leaves the remaining passwords as they
            // were, and the cursor is closed in every case.
            AuthUtils.closeQuietly(cursor);
        }
    }
}
