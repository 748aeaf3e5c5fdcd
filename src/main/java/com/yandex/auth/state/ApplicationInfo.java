/*
 * Immutable record of one installed package that can hold accounts: its label, version data, APK
 * path, whether it is the registered authenticator for its account type, and the library version
 * its credentials provider reported. When the state is turned into JSON, its public fields are
 * read by reflection, so each field here becomes a key in the report.
 */
package com.yandex.auth.state;

import android.content.pm.PackageInfo;

public class ApplicationInfo {

    public final String label;
    public final String packageName;
    public final String versionName;
    public final int versionCode;
    public final String sourceDir;
    public final boolean isMaster;
    public final float authlibVersion;
    public final String accountType;

    /**
     * Copies the package fields out of packageInfo, so packageInfo and its applicationInfo must
     * both be non-null.
     */
    public ApplicationInfo(final String label, final PackageInfo packageInfo, boolean isMaster, float authlibVersion, String accountType) {
        this.label = label;
        this.packageName = packageInfo.packageName;
        this.versionName = packageInfo.versionName;
        this.versionCode = packageInfo.versionCode;
        this.sourceDir = packageInfo.applicationInfo.sourceDir;
        this.isMaster = isMaster;
        this.authlibVersion = authlibVersion;
        this.accountType = accountType;
    }

    /**
     * Field-by-field copy; the strings are shared with the source instance, which is harmless
     * because every field is final.
     */
    public ApplicationInfo(final ApplicationInfo info) {
        this.label = info.label;
        this.packageName = info.packageName;
        this.versionName = info.versionName;
        this.versionCode = info.versionCode;
        this.sourceDir = info.sourceDir;
        this.authlibVersion = info.authlibVersion;
        this.isMaster = info.isMaster;
        this.accountType = info.accountType;
    }

}
