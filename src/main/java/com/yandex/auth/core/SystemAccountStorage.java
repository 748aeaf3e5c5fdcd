/*
 * Stores and reads accounts through the Android AccountManager, keeping each account's type,
 * affinity and serialized extra data as user data under fixed keys. addToCache writes those keys,
 * and createAccountData reads them back when the current or old system accounts are converted into
 * LocalAccount objects. An account this app may not read is detected by the SecurityException from
 * getPassword and left out. Token requests, removal and token invalidation are passed straight to
 * the AccountManager.
 */
package com.yandex.auth.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.yandex.auth.AmTypes.Affinity;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.sync.AuthenticatorPackageFinder;
import com.yandex.auth.util.AuthUtils;

import java.util.ArrayList;
import java.util.List;

public class SystemAccountStorage extends BaseAccountManager {

    static {
        AuthUtils.getClassName(SystemAccountStorage.class);
    }

    // Thin wrapper around the system AccountManager
    public static final class AccountManagerProxy {

        /**
         * Package-visible so the outer class can call AccountManager methods the proxy does not
         * wrap, such as addAccountExplicitly and getAuthToken.
         */
        AccountManager manager;

        public AccountManagerProxy(Context context) {
            this.manager = AccountManager.get(context);
        }

        public final void setUserData(Account account, String key,
                final String value) {
            manager.setUserData(account, key, value);
        }

        public final String getUserData(Account account, String key) {
            return manager.getUserData(account, key);
        }

        public final Account[] getAccountsByType(final String type) {
            return manager.getAccountsByType(type);
        }

        public final String getPassword(Account account) {
            return manager.getPassword(account);
        }

        public final void invalidateAuthToken2(String accountType,
                String authToken) {
            manager.invalidateAuthToken(accountType, authToken);
        }
    }

    private AccountManagerProxy wrapper;

    public SystemAccountStorage(AccountManagerProxy wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public final boolean isLegacy() {
        return true;
    }

    @Override
    public final boolean addToCache(LocalAccount account) {
        new StringBuilder("Adding account to system:").append(account);
        // A null account is not stored and the method returns false.
        if (account != null) {
            // unique by name and affinity
            LocalAccount existing = (LocalAccount) getFirstAccount(createSelector(account.name,
                    account.getAffinity()));
            // When an account with the same name and affinity already exists, the new values are
            // merged into it and the existing object is written back.
            if (existing != null) {
                existing.mergeFrom(account);
                account = existing;
            }
            // AccountManager returns false and changes nothing if the account already exists. The
            // result is ignored, and the user data and password below are written either way,
            // which is how an existing account gets updated.
            wrapper.manager.addAccountExplicitly(account,
                    account.getPassword(), null);

            // These three keys are the ones createAccountData and getAccountAffinity read back;
            // renaming one loses the stored value for accounts already on the device.
            wrapper.setUserData(account, "account_type",
                    account.getAccountType());
            wrapper.setUserData(account, "affinity", account
                    .getAffinity().toString());
            wrapper.setUserData(account, "extra_data",
                    account.extraData.serialize());
            // Needed because addAccountExplicitly does not change the password of an account that
            // already exists.
            wrapper.manager.setPassword(account, account.getPassword());
            return true;
        }

        return false;
    }

    @Override
    protected final String getAppPackageName() {
        return new AuthenticatorPackageFinder(context).findPackageName();
    }

    @Override
    public final String getAccountType(Account account) {
        if (Authenticator.getOldAccountTypeInSystem().equals(account.type)) {
            // accounts of the old system type are reported as "managed_v1"
            return "managed_v1";
        }
        // Null when this key was never set for the account.
        return wrapper.getUserData(account, "account_type");
    }

    @Override
    public final Affinity getAccountAffinity(Account account) {
        String data = wrapper.getUserData(account,
                "affinity");
        // The stored affinity text is turned back into the enum; what a missing value maps to is
        // decided by Affinity.getValue.
        return Affinity.getValue(data);
    }

    @Override
    public final String getAccountPassword(Account account) {
        return wrapper.getPassword(account);
    }

    @Override
    public final List<LocalAccount> getCurrentAccounts() {
        Account[] sysAccounts = wrapper.getAccountsByType(Authenticator
                .getCurrentAccountTypeInSystem());
        return convertAccounts(sysAccounts);
    }

    @Override
    public final List<LocalAccount> getOldAccounts() {
        Account[] oldAccounts = wrapper.getAccountsByType(Authenticator
                .getOldAccountTypeInSystem());
        return convertAccounts(oldAccounts);
    }

    @Override
    public final Account[] getLegacyAccounts() {
        // Not filtered by type: returns every account the AccountManager exposes to this app.
        return wrapper.manager.getAccounts();
    }

    private List<LocalAccount> convertAccounts(Account[] accounts) {
        List<LocalAccount> localAccounts = new ArrayList<LocalAccount>();
        for (int i = 0; i < accounts.length; i++) {
            LocalAccount account = createAccountData(accounts[i]);
            // A null marks an account the app may not read; it is left out instead of failing the
            // whole list.
            if (account != null) {
                localAccounts.add(account);
            }
        }
        return localAccounts;
    }

    private LocalAccount createAccountData(Account systemAccount) {
        LocalAccount account = null;
        String password;
        try {
            // Reading the password first also serves as the access check, before any user data is
            // read.
            password = wrapper.getPassword(systemAccount);
        } catch (SecurityException e) {
            // the account is not accessible to this app, so skip it
            return account;
        }
        String serializedData = wrapper.getUserData(systemAccount,
                "extra_data");

        String sAffinity = wrapper.getUserData(systemAccount,
                "affinity");
        // Goes through getAccountType so that old-type accounts get the managed_v1 label instead
        // of their stored value.
        String type = getAccountType(systemAccount);
        Affinity affinity = Affinity.getValue(sAffinity);

        ExtraDataBase extraData = AuthHelper
                .createStringAccountData(serializedData);

        account = new LocalAccount(systemAccount.name, password, type,
                extraData, affinity);
        return account;
    }

    /**
     * The password value is discarded; only whether the read throws matters.
     */
    @Override
    protected final void checkAccess(final Account account)
            throws SecurityException {
        // throws SecurityException if the account is not accessible to this app
        wrapper.getPassword(account);
    }

    @Override
    protected final AccountManagerFuture<Bundle> startAuthRequest(
            Account account, String authTokenType, Bundle loginOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // With a null activity, if user input is needed, AccountManager puts an Intent in the
        // result bundle instead of launching a screen.
        return wrapper.manager.getAuthToken(account, authTokenType, loginOptions, null,
                callback, handler);
    }

    @SuppressWarnings("deprecation")
    @Override
    public AccountManagerFuture<Boolean> removeAccount(Account account,
            AccountManagerCallback<Boolean> callback, Handler handler) {
        return wrapper.manager.removeAccount(account, callback, handler);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void invalidateAuthToken(String authToken) {
        // The token carries no account type, so it is invalidated in the cache of both the old and
        // the current account type.
        wrapper.invalidateAuthToken2(Authenticator.getOldAccountTypeInSystem(), authToken);
        wrapper.invalidateAuthToken2(Authenticator.getCurrentAccountTypeInSystem(), authToken);
    }
}
