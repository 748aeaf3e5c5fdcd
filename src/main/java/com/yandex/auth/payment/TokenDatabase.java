/*
 * Keeps payment tokens in a local SQLite table keyed by client id and login, with the expiry
 * stored as epoch milliseconds. saveToken first purges expired rows and then appends the new
 * token. loadTokens returns only rows for the given client id and login whose expiry is after now,
 * rebuilt as AuthToken objects. PaymentTokenGetter reads through loadTokens, and
 * PaymentTokenDialog writes through saveToken after a successful login.
 */
package com.yandex.auth.payment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yandex.auth.login.AuthToken;
import com.yandex.auth.util.AuthUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public final class TokenDatabase extends SQLiteOpenHelper implements TokenStore {
    private static final String DATABASE_NAME = "AccountManager.db"; //$NON-NLS-1$
    private static final String TABLE_TOKEN = "token"; //$NON-NLS-1$
    private static final String TOKEN_CLIENT_ID = "clientId"; //$NON-NLS-1$
    private static final String TOKEN_LOGIN = "login"; //$NON-NLS-1$
    private static final String TOKEN_TOKEN = "token"; //$NON-NLS-1$
    private static final String TOKEN_EXPIRES = "expires"; //$NON-NLS-1$
    private static final String TOKEN_TYPE = "type"; //$NON-NLS-1$

    public TokenDatabase(final Context context) {
        // Schema version 1; raising it triggers onUpgrade.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_TOKEN + //$NON-NLS-1$
                "(" + TOKEN_CLIENT_ID + " TEXT, " + TOKEN_LOGIN + //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                " TEXT, " + TOKEN_TOKEN + " TEXT, " + TOKEN_EXPIRES + //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                " TEXT, " + TOKEN_TYPE + " TEXT)"); //$NON-NLS-1$//$NON-NLS-2$
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // An upgrade discards every stored token and recreates the same table, so users must log
        // in again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOKEN); //$NON-NLS-1$
        db.execSQL("CREATE TABLE " + TABLE_TOKEN + //$NON-NLS-1$
                "(" + TOKEN_CLIENT_ID + " TEXT, " + TOKEN_LOGIN + //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                " TEXT, " + TOKEN_TOKEN + " TEXT, " + TOKEN_EXPIRES + //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                " TEXT, " + TOKEN_TYPE + " TEXT)"); //$NON-NLS-1$//$NON-NLS-2$
    }

    @Override
    public final void saveToken(final AuthToken token, final String account) {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            // Expired rows for every client and login are deleted on each save. A row saved
            // without an expiry holds NULL, which never compares less, so it is never purged.
            db.delete(TABLE_TOKEN, TOKEN_EXPIRES + "<?", new String[] //$NON-NLS-1$
            {String.valueOf(new Date().getTime())});

            final ContentValues values = new ContentValues();
            values.put(TOKEN_CLIENT_ID, token.code);
            values.put(TOKEN_LOGIN, account);
            values.put(TOKEN_TOKEN, token.token);
            // Without an expiry the column is left out, and such a row is never matched by the
            // expiry filter in loadTokens.
            if (AuthUtils.copyDate(token.expiry) != null) {
                values.put(TOKEN_EXPIRES, AuthUtils.copyDate(token.expiry).getTime());
            }
            values.put(TOKEN_TYPE, token.type);

            // Rows are appended, not replaced, so one client and login can hold several live
            // tokens; getPaymentToken takes the first unexpired one.
            db.insert(TABLE_TOKEN, null, values);
        } finally {
            // The writable database is closed even when the delete or insert throws.
            db.close();
        }
    }

    @Override
    public final Collection<AuthToken> loadTokens(final String account, final String
            codeToLoad) {
        final Collection<AuthToken> result = new ArrayList<AuthToken>();
        final SQLiteDatabase db = getReadableDatabase();
        final String[] args = new String[] { codeToLoad, account,
                String.valueOf(new Date().getTime()) };
        Cursor cursor = null;
        try {
            // The query's own expiry filter already drops expired rows, so callers see only tokens
            // that had not yet expired at query time.
            cursor = db.query(TABLE_TOKEN, null, TOKEN_CLIENT_ID + "=? AND "
                    + TOKEN_LOGIN + "=? AND " + TOKEN_EXPIRES + ">?", args, null, null, null); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$

            while (cursor.moveToNext()) {
                final int cColumnIndex = cursor.getColumnIndex(TOKEN_CLIENT_ID);
                final int tColumnIndex = cursor.getColumnIndex(TOKEN_TOKEN);
                final int eColumnIndex = cursor.getColumnIndex(TOKEN_EXPIRES);
                final int tyColumnIndex = cursor.getColumnIndex(TOKEN_TYPE);

                final String codeValue = cursor.getString(cColumnIndex);
                final String tokenValue = cursor.getString(tColumnIndex);
                final long expiresValue = cursor.getLong(eColumnIndex);
                final String typeValue = cursor.getString(tyColumnIndex);

                // The login is not restored into the token. The client ID is carried back in code,
                // the same field saveToken reads it from. The stored expiry is a point in time, and
                // AuthToken takes the seconds left (0 for a token that never expires).
                final long now = new Date().getTime();
                final AuthToken token = new AuthToken(tokenValue,
                        expiresValue == Long.MAX_VALUE ? 0 : (expiresValue - now + 999) / 1000, typeValue, null);
                token.code = codeValue;
                result.add(token);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            AuthUtils.closeQuietly(cursor);
        }
        return result;
    }
}
