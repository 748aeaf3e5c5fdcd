/*
 * Caches account preferences in a Bundle that is loaded once, at construction, from the
 * "yandex_am_storage" preferences file, and the getters read only this cache. Editors from edit2
 * write to the same file. On apply they merge their changes into the cache through getValues while
 * holding the static lock.
 */
package com.yandex.auth.preferences.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.auth.preferences.AccountPreferences;

public final class AccountPreferencesImpl implements AccountPreferences {

    @NonNull
    private static final Object LOCK = new Object();

    @NonNull
    private final Bundle values;

    @NonNull
    public static Bundle getValues(final @NonNull AccountPreferencesImpl preferences) {
        return preferences.values;
    }

    @NonNull
    public static Object getLock() {
        return LOCK;
    }

    public AccountPreferencesImpl(@NonNull final Context context) {

        values = new Bundle();
        // Missing keys load as a null name and a false flag, so a fresh install reports no current
        // account.
        final SharedPreferences storage = context.getSharedPreferences("yandex_am_storage", Context.MODE_PRIVATE);
        values.putString("current_account_name",
                storage.getString("current_account_name", null));
        values.putBoolean("is_current_account_using",
                storage.getBoolean("is_current_account_using", false));
    }

    @Nullable
    @Override
    public final String getCurrentAccountName() {
        return values.getString("current_account_name");
    }

    @Override
    public final boolean isCurrentAccountUsing() {
        return values.getBoolean("is_current_account_using");
    }

    @NonNull
    @Override
    public final AccountPreferencesEditor edit2(@NonNull final Context context) {
        // Each call opens a new editor on the same file, and nothing is written until the returned
        // editor's apply.
        return new AccountPreferencesEditor(this,
                context.getSharedPreferences("yandex_am_storage", Context.MODE_PRIVATE).edit());
    }
}
