/*
 * Creates and migrates the SQLite account table with columns name, xtoken, type, affinity and
 * extra_data. createTable builds the current layout in one statement. upgrade adds columns one
 * schema version at a time, so a database upgraded from version 1 ends with the same columns as a
 * new one.
 */
package com.yandex.auth.sync.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.yandex.auth.AmTypes;

public final class AccountSchema {
    /**
     * name is UNIQUE ON CONFLICT REPLACE, so inserting a row whose name already exists replaces
     * the old row instead of failing.
     */
    private static final String createTableSql = String.format("CREATE TABLE %1$s (%2$s TEXT UNIQUE ON CONFLICT REPLACE, %3$s TEXT, %4$s TEXT, %5$s TEXT, %6$s TEXT)",
            "account", "name", "xtoken", "type", "affinity", "extra_data");

    private static final String addTypeColumnSql = String.format("ALTER TABLE %1$s ADD %2$s TEXT DEFAULT %3$s", "account",
            "type", "managed_v1");

    private static final String addAffinityColumnSql = String.format("ALTER TABLE %1$s ADD %2$s TEXT DEFAULT %3$s", "account",
            "affinity", AmTypes.Affinity.DEFAULT);

    private static final String addExtraDataColumnSql = String.format("ALTER TABLE %1$s ADD %2$s TEXT", "account",
            "extra_data");

    private static SparseArray<String> upgradeStatements;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    /**
     * Version i is upgraded by the statement stored under key i, for each i from oldVersion to
     * newVersion minus one. Example: oldVersion 1 and newVersion 4 run keys 1, 2 and 3, adding
     * type, affinity and extra_data; oldVersion 3 and newVersion 4 add only extra_data. Versions
     * with no statement are skipped.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The map is rebuilt on every call, so each upgrade sees the same three entries.
        upgradeStatements = new SparseArray<String>();
        upgradeStatements.put(1, addTypeColumnSql);
        upgradeStatements.put(2, addAffinityColumnSql);
        upgradeStatements.put(3, addExtraDataColumnSql);

        for (int i = oldVersion; i < newVersion; i++) {
            String sql = upgradeStatements.get(i);
            if (sql == null || TextUtils.isEmpty(sql)) {
                continue;
            }
            db.execSQL(sql);
        }
    }
}
