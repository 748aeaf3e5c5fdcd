package ru.yandex.golem.db;

import android.content.Context;
import android.content.CursorLoader;

public class SingleEventCursorLoader extends CursorLoader {
	/**
	 * Loads one event row by its _id, with the same column set that the helper exposes.
	 */
	public SingleEventCursorLoader(Context context, long eventDbId) {
	    super(context, GolemContentProvider.EVENTS_TABLE_URI,
	    	GolemContentProviderHelper.SELECT_EVENTS_COLUMNS, 
	 		"_id=?",
		 	new String[] { String.valueOf(eventDbId) },
		 	// Only one record should exist with the specified id, but this way the query can be  
		 	// more quickly executed: it stops as soon as one row was returned.
		 	"ROWID LIMIT 1");
	}
}
