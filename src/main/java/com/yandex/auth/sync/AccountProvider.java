/*
 * Content provider that exposes a package's stored accounts, and a few facts about the package, to
 * other apps. On creation it finds its own credentials provider entry, registers URI paths under
 * that authority and opens the account database. Each query is dispatched by matched path, either
 * to the account table or to a one-row in-memory cursor. Inserts and a full delete are allowed
 * only on the account path, and a batch runs inside a single database transaction.
 */
package com.yandex.auth.sync;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.analytics.ErrorReporter;
import com.yandex.auth.core.DefaultConfigs;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

import java.util.ArrayList;

public abstract class AccountProvider extends ContentProvider {
    static final String TAG = AuthUtils.getClassName(AccountProvider.class);

    /**
     * Fixed projection for the account path, so callers of that path cannot choose other columns;
     * the extended path passes the caller's projection through.
     */
    private static final String[] ACCOUNT_COLUMNS = new String[]{"name", "xtoken", "type"};

    /**
     * Static and shared by every instance, and rebuilt on each onCreate; volatile so that query
     * threads see the matcher assigned during creation.
     */
    private static volatile UriMatcher uriMatcher;

    private SQLiteOpenHelper dbHelper;

    /**
     * Returns false, leaving the matcher and database unset, when the package declares no provider
     * whose read permission starts with the read-credentials name.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        AppContext.initialize(context);
        // The authority is read from the package's own provider entry, so the matched URIs follow
        // whatever authority the package declared.
        ProviderInfo pi = AccountProviderLookup.findProvider(context);
        if (pi == null) {
            return false;
        }
        String authority = pi.authority;

        // Codes are 0 account, 1 account_extended, 2 package, 3 lib and 4 retail; query, insert
        // and delete all switch on these numbers.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "account", 0);
        uriMatcher.addURI(authority, "account_extended", 1);
        uriMatcher.addURI(authority, "package", 2);
        uriMatcher.addURI(authority, "lib", 3);
        uriMatcher.addURI(authority, "retail", 4);

        // Account rows live in am_accounts.db, opened against the application context.
        dbHelper = new AccountDatabase(AppContext.getInstance(), "am_accounts.db");

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c;
        switch (uriMatcher.match(uri)) {
            case 0:
                c = queryAccounts(ACCOUNT_COLUMNS, selection, selectionArgs, sortOrder);
                break;
            case 1:
                c = queryAccounts(projection, selection, selectionArgs, sortOrder);
                break;
            // Single-row cursor holding this package's name.
            case 2:
                MatrixCursor version = new MatrixCursor(new String[]{"name"});
                version.addRow(new Object[]{AppContext.getInstance().getPackageName()});
                c = version;
                break;
            case 3:
                MatrixCursor lib = new MatrixCursor(new String[]{"name", "build_type"});
                // The version is the major number plus the patch divided by 10000: 280 + 1999 /
                // 10000 gives about 280.1999, returned as a float in the name column.
                // getAuthlibVersion reads it as column 0.
                float version1 = parseVersion("280");
                float patch = parseVersion("1999");
                float libVersion = version1 + patch / 10000;
                int buildType = DefaultConfigs.getBuildType();
                new StringBuilder("version: ").append(libVersion).append(" type: ").append(buildType);
                lib.addRow(new Object[]{libVersion, buildType});
                c = lib;
                break;
            case 4:
                // A token row is returned only when the registration preferences exist and hold a
                // non-blank token.
                SharedPreferences preferences = AuthHelper.getRegistrationPreferences();
                String retailToken = null;
                if (preferences != null) {
                    retailToken = RegistrationPrefs.getRetailToken(preferences);
                }
                if (!AuthUtils.isBlank(retailToken)) {
                    MatrixCursor retail = new MatrixCursor(new String[]{"token"});
                    retail.addRow(new Object[]{retailToken});
                    c = retail;
                } else {
                    // c == null - возвращаем null, аналогично поведению при неизвестном uri
                    c = null;
                }
                break;
            default:
                Log.w(TAG, "Unknown uri: " + uri);
                ErrorReporter.reportNoMatch(uri, AppContext.getInstance());
                c = null;
                break;
        }

        return c;
    }

    /**
     * Parses value as a decimal integer; text that is not numeric throws NumberFormatException.
     */
    private static int parseVersion(String value) {
        value.startsWith("${");
        return Integer.parseInt(value);
    }

    private Cursor queryAccounts(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Config initialization runs before every account read.
        DefaultConfigs.ensureInitialized();
        // Reads the account table with no grouping; selection, its arguments and the sort order
        // come straight from the caller.
        return dbHelper.getReadableDatabase().query("account", projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 0:
                // An SQLException from the insert is caught, so the caller gets the same
                // name-based URI whether or not a row was written.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    db.insertOrThrow("account", null, values);
                } catch (SQLException e) {
                }
                return Uri.withAppendedPath(AuthHelper.getAccountUri(), values.getAsString("name"));
            default:
                throw new UnsupportedOperationException("try to insert to " + uri + " values " + values);
        }
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        switch (uriMatcher.match(uri)) {
            case 0:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The selection arguments are ignored: every row of the account table is removed
                // and the number of removed rows is returned.
                return db.delete("account", null, null);
            default:
                throw new UnsupportedOperationException("try to delete to " + uri + " values " + s);
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentProviderResult[] results = null;
        if (db != null) {
            try {
                db.beginTransaction();
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } catch (OperationApplicationException e) {
            } finally {
                db.endTransaction();
            }
        }
        return results;
    }

}
