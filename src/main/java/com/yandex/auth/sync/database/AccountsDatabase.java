/*
 * Reads and writes the account list through a VersionDatabase, here a ProviderDatabase on the
 * app's content resolver, addressed by the URI from AuthHelper.getAccountUri. getAccounts turns
 * the provider's cursor into LocalAccount objects with parseCursor. saveAccounts writes the whole
 * list back as a replacement of the stored rows. AccountLoader also calls parseCursor to read
 * other providers.
 */
package com.yandex.auth.sync.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.LocalAccount;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountsDatabase {
    /* package */ static final String TAG = AuthUtils.getClassName(AccountsDatabase.class);
    private VersionDatabase versionDatabase;
    /**
     * Public and mutable; getAccounts and saveAccounts read it on each call, so changing it
     * redirects later calls.
     */
    public Uri uri;

    public AccountsDatabase() {
        Context context = AppContext.getInstance();
        versionDatabase = new ProviderDatabase(context.getContentResolver());
        uri = AuthHelper.getAccountUri();
    }

    /**
     * The cursor is closed even if parsing throws, but an exception from parseCursor still reaches
     * the caller.
     */
    public final List<LocalAccount> getAccounts() {

        List<LocalAccount> result;
        Cursor cursor = null;
        try {
            // noinspection resource
            cursor = versionDatabase.queryAccounts(uri);
            result = parseCursor(cursor);
        } finally {
            AuthUtils.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Each account becomes one ContentValues holding all five columns. replaceAccounts deletes the
     * stored rows before inserting these, so an empty list sends only the delete.
     */
    public final void saveAccounts(List<LocalAccount> accounts) {
        int accountsCount = accounts.size();
        ContentValues[] values = new ContentValues[accountsCount];
        for (int i = 0; i < accountsCount; i++) {
            LocalAccount account = accounts.get(i);
            final ContentValues value = new ContentValues();
            value.put("name", account.name);
            value.put("xtoken", account.getPassword());
            value.put("type", account.getAccountType());
            value.put("affinity", account.getAffinity().name());
            value.put("extra_data", account.extraData.serialize());
            values[i] = value;
        }

        versionDatabase.replaceAccounts(uri, values);
    }


    /**
     * A null cursor gives an empty list. Name and xtoken are read directly; type, affinity and
     * extra_data may be absent, in which case type becomes managed_v1 and the other two factories
     * receive null.
     */
    public static List<LocalAccount> parseCursor(final Cursor cursor) {
        final List<LocalAccount> accounts = new ArrayList<LocalAccount>();
        if (cursor != null) {
            int nameColumnIndex = cursor.getColumnIndex("name");
            int xtokenColumnIndex = cursor.getColumnIndex("xtoken");
            int typeColumnIndex = cursor.getColumnIndex("type");
            int affinityColumnIndex = cursor.getColumnIndex("affinity");
            int extraDataColumnIndex = cursor.getColumnIndex("extra_data");
            while (cursor.moveToNext()) {
                final String name = cursor.getString(nameColumnIndex);
                final String xtoken = cursor.getString(xtokenColumnIndex);
                String type = getStringOrDefault(cursor, typeColumnIndex, "managed_v1");
                AmTypes.Affinity affinity = AmTypes.Affinity.getValue(
                        getStringOrDefault(cursor, affinityColumnIndex, null));
                ExtraDataBase extraData = AuthHelper.createStringAccountData(
                        getStringOrDefault(cursor, extraDataColumnIndex, null));

                accounts.add(new LocalAccount(name, xtoken, type, extraData, affinity));
            }
        }
        return accounts;
    }

    /**
     * getColumnIndex returns -1 for a missing column; this turns that into the default instead of
     * reading column -1.
     */
    private static String getStringOrDefault(Cursor cursor, int columnIndex, String defaultValue) {
        return columnIndex != -1 ? cursor.getString(columnIndex) : defaultValue;
    }
}
