/*
 * Declares provider operations: version and retail-token lookup, account queries, and replacing
 * all accounts at a URI; ProviderDatabase implements it over a ContentResolver.
 */
package com.yandex.auth.sync.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public interface VersionDatabase {
    public VersionInfo getVersion(final Uri providerUri);
    public String getRetailToken(final Uri retailTokenUri);
    public Cursor queryAccounts(final Uri uri);
    public void replaceAccounts(final Uri uri, final ContentValues[] accounts);
}
