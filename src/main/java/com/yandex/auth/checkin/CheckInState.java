/*
 * Check-in record kept in the private "check_in" SharedPreferences file. It holds the account name
 * and type, a token hash and the last check-in time. A hash of 0 and a time of Long.MIN_VALUE mean
 * absent. load overwrites every field from storage, using those sentinels as defaults. save writes
 * only the fields that are present and removes none, so absent fields keep their previously stored
 * values. clear removes all four keys plus the "token" key.
 */
package com.yandex.auth.checkin;

import android.content.SharedPreferences;

import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

public class CheckInState {
    String accountName;
    String accountType;
    /**
     * Zero means no hash, so a token whose hashCode is 0 is treated as having none.
     */
    int tokenHash = 0;
    long checkInTime = Long.MIN_VALUE;

    static {
        AuthUtils.getClassName(CheckInState.class);
    }

    public final boolean hasCheckInTime() {
        return checkInTime != Long.MIN_VALUE;
    }

    public final boolean hasTokenHash() {
        return tokenHash != 0;
    }

    public final CheckInState load() {
        SharedPreferences preferences = preferences();
        accountName = preferences.getString("account", null);
        accountType = preferences.getString("type", null);
        tokenHash = preferences.getInt("hash", 0);
        checkInTime = preferences.getLong("check_in_time", Long.MIN_VALUE);
        // Returning this lets callers create and load a state in one expression.
        return this;
    }

    public static void clearToken() {
        SharedPreferences preferences = preferences();
        if (preferences.contains("token")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("token");
            // commit writes synchronously, so the removal is on disk before the method returns.
            editor.commit();
        }
    }

    public static void clear() {
        clearToken();

        SharedPreferences.Editor editor = preferences().edit();
        editor.remove("account");
        editor.remove("type");
        editor.remove("hash");
        // Without a hash, isCheckInDue stays false until a new token is recorded.
        editor.remove("check_in_time");
        editor.commit();
    }

    public final void save() {
        SharedPreferences.Editor editor = preferences().edit();
        if (accountName != null) {
            editor.putString("account", accountName);
        }
        if (accountType != null) {
            editor.putString("type", accountType);
        }
        if (hasTokenHash()) {
            editor.putInt("hash", tokenHash);
        }
        if (hasCheckInTime()) {
            editor.putLong("check_in_time", checkInTime);
        }
        editor.commit();
    }

    private static SharedPreferences preferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return AppContext.getInstance().getSharedPreferences("check_in", 0);
    }
}
