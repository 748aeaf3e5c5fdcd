/*
 * Account provider subclass that only adds debug logging: onCreate and query write log lines and
 * pass every call to AccountProvider unchanged.
 */
package ru.yandex.golem;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.yandex.auth.sync.AccountProvider;

public class YandexAccountProvider extends AccountProvider {

    private static final String TAG = "[YandexAmSampleAccountProvider]";

    @Override
    public boolean onCreate() {
        Log.d(TAG, "Start onCreate()");
        return super.onCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "Start query uri: " + uri);
        // Results, and any exception thrown, come straight from the superclass.
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        Log.d(TAG, "Finish query uri");
        return cursor;
    }

}
