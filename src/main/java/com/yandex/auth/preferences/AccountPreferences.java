/*
 * Exposes the current account name and a usage flag, plus an editor that stages a new account name
 * in two places: a SharedPreferences editor for disk and a pending Bundle. apply commits to disk
 * and then merges the pending values into the implementation's cached Bundle, which the getters
 * read.
 */
package com.yandex.auth.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.yandex.auth.preferences.impl.AccountPreferencesImpl;

public interface AccountPreferences {

    String getCurrentAccountName();

    boolean isCurrentAccountUsing();

    AccountPreferencesEditor edit2(final Context context);

    final class AccountPreferencesEditor {

        @NonNull
        private AccountPreferencesImpl storage;

        @NonNull
        public final SharedPreferences.Editor editor;

        @NonNull
        public final Bundle pendingValues;

        public AccountPreferencesEditor(@NonNull final AccountPreferencesImpl preferences,
                                        @NonNull final SharedPreferences.Editor editor) {
            storage = preferences;
            pendingValues = new Bundle();
            this.editor = editor;
        }

        @NonNull
        public final AccountPreferencesEditor setCurrentAccountName(@NonNull final String login) {
            editor.putString("current_account_name", login);
            pendingValues.putString("current_account_name", login);
            return this;
        }


        public final void apply() {
            synchronized (AccountPreferencesImpl.getLock()) {
                // This runs under the lock shared with AccountPreferencesImpl. commit writes
                // synchronously, so the disk is updated before the cache merge makes the new
                // values visible.
                editor.commit();
                AccountPreferencesImpl.getValues(storage).putAll(pendingValues);
            }

        }
    }
}
