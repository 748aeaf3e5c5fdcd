/*
 * Opens golem.db, creating the events table and its indices on first use.
 */
package ru.yandex.golem.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GolemDatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "golem.db";
	/**
	 * Changing this value triggers onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 14;
	
	public GolemDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(EventsTable.CREATE_SCRIPT);
		for (String createIndexScript : EventsTable.CREATE_INDICES_SCRIPTS) {
			db.execSQL(createIndexScript);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Stored events are discarded on every version change.
		db.execSQL("DROP TABLE IF EXISTS events");
		onCreate(db);
	}

}
