/*
 * Talks to account content providers through a ContentResolver: reading a retail token and a
 * version number, querying accounts with fallbacks, and replacing the stored accounts in one
 * batch. The token and version reads catch provider errors and return null or -1 instead of
 * throwing. When the plain account query returns no cursor or is refused, queryAccounts builds an
 * in-memory cursor from AccountLoader with the five columns parseCursor reads.
 */
package com.yandex.auth.sync.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.yandex.auth.analytics.ErrorReporter;
import com.yandex.auth.core.LocalAccount;
import com.yandex.auth.util.AuthUtils;

import java.util.ArrayList;

public class ProviderDatabase implements VersionDatabase {
    private static String TAG = AuthUtils.getClassName(ProviderDatabase.class);

    private final ContentResolver contentResolver;

    public ProviderDatabase(final ContentResolver cr) {
        super();
        contentResolver = cr;
    }

    @Override
    public final String getRetailToken(final Uri retailTokenUri) {
        String res = null;
        Cursor cursor = null;
        try {
            // noinspection resource
            cursor = contentResolver.query(retailTokenUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex("token");
                res = cursor.getString(index);
            }
        } catch (final UnsupportedOperationException uoe) {
            // the provider does not support querying this uri
        } catch (final Exception ex) {
            Log.e(TAG, "Error while querying retail token", ex);
        } finally {
            AuthUtils.closeQuietly(cursor);
        }
        return res;
    }

    @Override
    public final VersionInfo getVersion(final Uri providerUri) {
        Cursor cursor = null;
        float version = -1;
        int buildType = -1;
        try {
            // noinspection resource
            cursor = contentResolver.query(providerUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int versionIndex = cursor.getColumnIndex("name");
                final int buildIndex  = cursor.getColumnIndex("build_type");
                version = cursor.getFloat(versionIndex);
                buildType = cursor.getInt(buildIndex);
            }
        } catch (final UnsupportedOperationException uoe) {
            // the provider does not support querying this uri
        } catch (final Exception ex) {
            Log.e(TAG, "Error while querying version", ex);
        } finally {
            AuthUtils.closeQuietly(cursor);
        }
        return new VersionInfo(version);
    }

    @Override
    public final Cursor queryAccounts(final Uri uri) {
        Cursor cursor = null;
        final Uri extendedUri = replaceLastSegment(uri, "account_extended");

        try {
            // noinspection resource
            cursor = contentResolver.query(extendedUri, null, null, null, null);
        } catch (Exception e) {
            // falls back to the plain account uri below
        }

        if (null == cursor) {
            final Uri accountsUri = replaceLastSegment(uri, "account");

            try {
                // noinspection resource
                cursor = contentResolver.query(accountsUri, null, null, null, null);

                if (cursor == null) {
                    ErrorReporter.reportNullCursor(extendedUri, accountsUri);
                    cursor = buildCursorFromAccounts();
                }
            } catch (SecurityException ex) {
                ErrorReporter.reportProviderSecurityException(extendedUri, accountsUri, ex);
                cursor = buildCursorFromAccounts();
            }
        }

        return cursor;
    }

    /**
     * Rows come from AccountLoader.loadAccounts, which may itself query providers to fill
     * passwords.
     */
    private static Cursor buildCursorFromAccounts() {
        String[] columns = new String[]{
                "name",
                "xtoken",
                "type",
                "affinity",
                "extra_data"
        };
        MatrixCursor cursor = new MatrixCursor(columns);

        for (LocalAccount account : AccountLoader.loadAccounts()) {
            cursor.addRow(new Object[]{account.name, account.getPassword(), account.getAccountType(),
                    account.getAffinity().toString(), account.extraData.serialize()});
        }

        return cursor;
    }

    private static Uri replaceLastSegment(Uri out, String newSegment) {
        String last = out.getLastPathSegment();
        return Uri.parse(out.toString().replace(last, newSegment));
    }

    @Override
    public final void replaceAccounts(final Uri accountsUri, final ContentValues[] accounts) {
        // The delete comes first in the batch, so the inserts that follow leave exactly the given
        // accounts under the URI.
        final ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        list.add(ContentProviderOperation.newDelete(accountsUri).build());
        for (final ContentValues account : AuthUtils.orEmptyArray(accounts)) {
            list.add(ContentProviderOperation.newInsert(accountsUri).withValues(account).build());
        }

        try {
            // The batch goes to the URI's authority. RemoteException and
            // OperationApplicationException are swallowed, so the caller cannot tell whether the
            // replacement happened.
            contentResolver.applyBatch(accountsUri.getAuthority(), list);
        } catch (final RemoteException e) {
            // batch failures are ignored
        } catch (final OperationApplicationException e) {
            // batch failures are ignored
        }
    }
}
