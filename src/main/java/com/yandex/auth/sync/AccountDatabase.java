/*
 * Opens the named SQLite database with the default cursor factory, and lets AccountSchema create
 * the table on first open and migrate it when the stored version is older.
 */
package com.yandex.auth.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yandex.auth.sync.database.AccountSchema;

/**
 * The database behind {@link AccountProvider}: the account table of {@link AccountSchema}.
 */
class AccountDatabase extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers, for example
     * 3 and 4.
     */
    private static final int VERSION = 4;

    AccountDatabase(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AccountSchema.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AccountSchema.upgrade(db, oldVersion, newVersion);
    }
}
