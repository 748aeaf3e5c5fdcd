/*
 * Copies an Android Account's name and type into final fields, so the report holds plain values.
 */
package com.yandex.auth.state;

import android.accounts.Account;

/**
 * An account of the device as the state report shows it.
 */
public class AccountInfo {

    public final String name;
    public final String type;

    public AccountInfo(Account account) {
        this.name = account.name;
        this.type = account.type;
    }
}
