/*
 * Holds the content-provider authority in one static field that callers set through setAuthority
 * and read back through either getter; nothing initialises it, so it stays null until the first
 * setAuthority call.
 */
package com.yandex.auth.sync.database;

import com.yandex.auth.util.AuthUtils;

/**
 * Holds the authority of the accounts content provider.
 */
public abstract class AccountDatabaseContract {
    /* package */ static final String TAG = AuthUtils.getClassName(AccountDatabaseContract.class);

    private static String authority = null;

    public static String peekAuthority() {
        return authority;
    }

    public static String getAuthority() {
        return authority;
    }

    public static void setAuthority(String authority) {
        AccountDatabaseContract.authority = authority;
    }
}
