/*
 * Serves the events table through a content provider, with one URI for the whole table and one for
 * a numeric row id, both resolved by a static UriMatcher. Each operation opens the writable
 * database from the helper created in onCreate. All operations are synchronized on the provider,
 * so calls run one at a time. Query cursors watch the table URI, and only applyBatch sends a
 * change notification to it, after running its operations in a single transaction.
 */
package ru.yandex.golem.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public class GolemContentProvider extends ContentProvider {

    public static final String AUTHORITY = "ru.yandex.golem";

    public static final Uri EVENTS_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/" +
                                                                 EventsTable.TABLE_NAME);

    /**
     * EVENTS matches the events path and EVENT_ID matches that path followed by a number; any
     * other URI gives NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int EVENTS = 1;
    private static final int EVENT_ID = 2;
    static {
        sUriMatcher.addURI(AUTHORITY, EventsTable.TABLE_NAME, EVENTS);
        sUriMatcher.addURI(AUTHORITY, EventsTable.TABLE_NAME + "/#", EVENT_ID);
    }

    private GolemDatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new GolemDatabaseHelper(getContext());
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Cursor c;

        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                c = db.query(EventsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                // Registering on the table URI rather than the requested one lets a single
                // notifyChange on it reach every open cursor.
                c.setNotificationUri(getContext().getContentResolver(), EVENTS_TABLE_URI);
                break;

            case EVENT_ID:
                c = db.query(EventsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), EVENTS_TABLE_URI);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                // The returned URI ends with the new row id; SQLiteDatabase.insert returns -1 on
                // failure, and that value is appended as it is.
                long rowId = db.insert(EventsTable.TABLE_NAME, "", values);
                return ContentUris.withAppendedId(uri, rowId);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                return db.delete(EventsTable.TABLE_NAME, selection, selectionArgs);

            case EVENT_ID:
                return db.delete(EventsTable.TABLE_NAME, selection, selectionArgs);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            // Only row-id URIs are accepted here, so an update on the table URI throws. Like
            // insert and delete, this method sends no change notification itself.
            case EVENT_ID:
                int updatedRowsNumber = db.update(EventsTable.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                return updatedRowsNumber;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        final ContentProviderResult[] retResult;
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls every operation back. The exception then propagates before the notification
            // below is sent.
            retResult = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The notification is sent once for the whole batch, after the commit, so loaders reload a
        // single time.
        getContext().getContentResolver().notifyChange(EVENTS_TABLE_URI, null);
        return retResult;
    }

}
