/*
 * Checks that the host application's classpath and manifest carry what the account manager needs,
 * reporting each problem through a ConfigValidator built from the stored ClientConfig. execute
 * first checks that a required class is on the classpath. It then reads the package's PackageInfo
 * and checks, in order, install location, read-credentials permissions, version meta-data, the
 * credential provider and authenticator service, required components and intent filters, and
 * finally the communication, internet and system-account permissions. After each reportError call
 * the code moves on to the next check. A package that cannot be found, or a NullPointerException,
 * ends the walk and is passed to ConfigValidator.handleError.
 */
package com.yandex.auth.config;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.sync.AccountProviderLookup;
import com.yandex.auth.sync.command.SyncCommand;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

import java.util.Collection;
import java.util.Locale;

public class AccountManagerVerifier extends SyncCommand {

    private static final String TAG = AuthUtils.getClassName(AccountManagerVerifier.class);
    /**
     * Kept for the object's lifetime and wrapped in a new ConfigValidator on every execute call,
     * so each run checks the same configuration.
     */
    private final ClientConfig config;

    public AccountManagerVerifier(@NonNull final ClientConfig config) {
        super(TAG);
        this.config = config;
    }

    @Override
    public final void execute() {
        final AppContext appContext = AppContext.getInstance();
        // The validator supplies the context, package name, debug flag and error reporting used by
        // every check below.
        final ConfigValidator configValidator = new ConfigValidator(appContext, config);

        // Runs before the context check, so a missing class is reported even when the package
        // itself cannot be inspected.
        if (!AuthHelper.isClassAvailable("com.yandex.auth.ConfigData")) {
            configValidator.reportError(String.format(
                    "AM verification error: Can't find class %s in classpath. It is needed to pass across AM instances." +
                    " Make sure that you have following line in your proguard-project.txt:" +
                    " %n -keep class com.yandex.auth.** { ; }", "com.yandex.auth.ConfigData"));
        }

        try {
            // Without a context there is no PackageManager, so all package-level checks are
            // skipped silently.
            if (null == configValidator.context) {
                return;
            }
            final PackageManager packageManager = configValidator.context.getPackageManager();
            // GET_PERMISSIONS is requested so the permission checks below can read packageInfo. If
            // the package is not found, the exception jumps to the outer catch and every later
            // check is skipped.
            final PackageInfo packageInfo = packageManager
                    .getPackageInfo(configValidator.packageName, PackageManager.GET_PERMISSIONS);

            // Only an IllegalStateException escapes this block; any other exception while reading
            // installLocation is swallowed so the remaining checks still run.
            try {
                if (packageInfo.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY) {
                    configValidator.reportError("AM verification error: 'android:installLocation' must be set to 'internalOnly'.");
                }
            } catch (final IllegalStateException e) {
                throw e;
            } catch (final Exception e) {
            }

            // Both flags are true when the permission is missing, not when it is used. E.g. a
            // release app that uses only the debug read-credentials permission gets
            // isReadCredentialsDebug false and isReadCredentials true. The check below passes, but
            // the release-permission check reports an error.
            final boolean isReadCredentialsDebug = !ConfigValidator.isPermissionUsed(packageInfo, "com.yandex.permission.READ_CREDENTIALS_DEBUG");
            final boolean isReadCredentials = !ConfigValidator.isPermissionUsed(packageInfo, "com.yandex.permission.READ_CREDENTIALS");

            // Fires only when neither read-credentials permission is used.
            if (isReadCredentialsDebug && isReadCredentials) {
                configValidator.reportError(String.format(
                        "AM verification error: Permission %s is not used in manifest. It is needed for %s",
                        "com.yandex.permission.READ_CREDENTIALS",
                        "secure communication between account providers for backup."));
            }

            if (configValidator.debug && isReadCredentialsDebug) {
                configValidator.reportError("Can't find debug permission in debug application." +
                                  " AM verification error: It seems that build type of application (release/debug)" +
                                  " doesn't match declared permissions in AndroidManifest.xml for AccountManager.");
            }

            if (!configValidator.debug && isReadCredentials) {
                configValidator.reportError("Can't find release permission in release application." +
                                  " AM verification error: It seems that build type of application (release/debug)" +
                                  " doesn't match declared permissions in AndroidManifest.xml for AccountManager.");
            }


            // A value below 1 is treated as missing version meta-data. Otherwise the value must
            // lie within 0.001 of the expected one, which also absorbs float rounding; e.g. 280.0
            // differs by about 0.2 and is reported as a wrong value.
            final float currentAmVersion = AccountProviderLookup
                    .getLibraryVersion(packageManager, configValidator.packageName);
            final float supportedAmVersion = Float.valueOf("280.1999");
            if (currentAmVersion < 1) {
                configValidator.reportError(ConfigValidator.formatMessage("AM verification error: Add into manifest <meta-data android:name=\"com.yandex.auth.VERSION\" android:value=\"%s\" />",
                        supportedAmVersion));
            } else if (Math.abs(currentAmVersion - supportedAmVersion) > 0.001F) {
                configValidator.reportError(ConfigValidator.formatMessage("AM verification error: Wrong meta data value, got %s, but expected is %s ",
                        currentAmVersion, supportedAmVersion));
            }

            final Collection<ProviderInfo> providers = AccountProviderLookup
                    .getReadCredentialProviders(packageManager, configValidator.packageName);

            // More than one provider is reported, yet every one of them is still verified in the
            // loop below. An empty result calls verifyProvider once with null, and the loop then
            // does nothing.
            if (providers.size() > 1) {
                configValidator.reportError(String.format(Locale.US, "AM verification error: Expected 1 AM provider, but detected %d: [%s]",
                        providers.size(), providers));
            } else if (providers.isEmpty()) {
                configValidator.verifyProvider((ProviderInfo) null);
            }

            for (ProviderInfo currentProvider : providers) {
                configValidator.verifyProvider(currentProvider);
            }

            final Collection<ResolveInfo> services = AccountProviderLookup
                    .queryAuthenticatorServices(packageManager, configValidator.packageName);

            // Same pattern as the providers: several services are reported and still verified one
            // by one, and none leads to a single verifyService call with null.
            if (services.size() > 1) {
                configValidator.reportError(String.format(Locale.US, "AM verification error: Expected 1 AM service, but detected %d: [%s]",
                        services.size(), services));
            } else if (services.isEmpty()) {
                configValidator.verifyService(packageManager, null);
            }

            for (ResolveInfo currentService : services) {
                configValidator.verifyService(packageManager, currentService);
            }

            // Component kinds: 1 activity, 2 service, 3 receiver
            final ComponentName accountsBackupServiceName = configValidator.verifyComponent(packageManager,
                    "com.yandex.auth.sync.BackupAccountsService", "accounts backup", 2, false);

            // The flag stays false if the service is not found (that exception is ignored here),
            // has no meta-data bundle, or lacks the CONTACTS_STRUCTURE entry. All three cases
            // produce the same error below.
            boolean backupServiceFound = false;
            try {
                // Looks up the ComponentName returned by verifyComponent. GET_META_DATA is
                // required, because without it Android leaves metaData unset.
                final ServiceInfo backupService = packageManager
                        .getServiceInfo(accountsBackupServiceName, PackageManager.GET_META_DATA);

                if ((backupService.metaData != null) &&
                    (backupService.metaData.get("android.provider.CONTACTS_STRUCTURE") != null)) {
                    backupServiceFound = true;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            if (!backupServiceFound) {
                configValidator.reportError("AM verification error: There is no contacts metadata in"
                              + " BackupAccountsService declaration"
                              + " please copy \n"
                              + "<meta-data\n"
                              + "android:name=\"android.provider.CONTACTS_STRUCTURE\"\n"
                              + "android:resource=\"@xml/contacts\" />\n"
                              + "to declaration of com.yandex.auth.sync.BackupAccountsService in AndroidManifest.xml");
            }

            configValidator.verifyComponent(packageManager, "com.yandex.auth.AccountListActivity", "to display list of accounts",
                    1, false);

            configValidator.verifyComponent(packageManager, "com.yandex.auth.reg.RegistrationFragmentsActivity", "users registration",
                    1, true);

            configValidator.verifyComponent(packageManager, "com.yandex.auth.WebViewActivity",
                    "social authorization and displaying license agreement",
                    1, false);


            // These two activities are also checked against the validator's communication
            // permission.
            configValidator.verifyComponentWithPermission(packageManager, "com.yandex.auth.SocialBindActivity", "social accounts binding",
                    1, true, configValidator.getCommunicationPermission());

            configValidator.verifyComponentWithPermission(packageManager, "com.yandex.auth.ExternalServiceSelectActivity", "external service selection",
                    1, true, configValidator.getCommunicationPermission());

            // WebViewActivity is checked for a VIEW filter on the http form of the host and, in
            // the next call, on the https form, each as a separate filter.
            configValidator.verifyIntentFilterWithOption(packageManager, "com.yandex.auth.WebViewActivity",
                    configValidator.makeIntentFilter(Intent.ACTION_VIEW, "http://portal.example", Intent.CATEGORY_DEFAULT),
                    1, false);

            configValidator.verifyIntentFilterWithOption(packageManager, "com.yandex.auth.WebViewActivity",
                    configValidator.makeIntentFilter(Intent.ACTION_VIEW, "https://portal.example", Intent.CATEGORY_DEFAULT),
                    1, false);

            configValidator.verifyComponent(packageManager, "com.yandex.auth.AuthenticatorActivity", "authenticate users.",
                    1, true);

            configValidator.verifyIntentFilter(packageManager, "com.yandex.auth.AuthenticatorActivity",
                    configValidator.makeIntentFilter("com.yandex.intent.ADD_ACCOUNT", null, Intent.CATEGORY_DEFAULT), 1);

            configValidator.verifyComponent(packageManager, "com.yandex.auth.SystemEventHandler", "reaction to system events",
                    3, true);

            // The receiver is checked once per expected action. The package events below also
            // include a package data URI in the filter.
            configValidator.verifyIntentFilter(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter("com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED", null, null),
                    3);

            configValidator.verifyIntentFilter(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter("com.yandex.action.BACKUP_RETAIL", null, null),
                    3);

            configValidator.verifyIntentFilter(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter("com.yandex.action.CLEAR_RETAIL", null, null),
                    3);

            configValidator.verifyIntentFilter(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, null, null),
                    3);

            configValidator.verifyIntentFilter(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter("com.yandex.auth.action.AM_PACKAGE_ADDED", "package://com.yandex.auth", null),
                    3);

            configValidator.verifyIntentFilter(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter("com.yandex.auth.action.AM_PACKAGE_CHANGED", "package://com.yandex.auth", null),
                    3);

            configValidator.verifyIntentFilter(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter(Intent.ACTION_PACKAGE_REMOVED, "package://com.yandex.auth", null),
                    3);

            // SMS and connectivity filters go through the option variant with false, as the
            // WebViewActivity filters do.
            configValidator.verifyIntentFilterWithOption(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter("android.provider.Telephony.SMS_RECEIVED", null, null),
                    3, false);

            configValidator.verifyIntentFilterWithOption(packageManager, "com.yandex.auth.SystemEventHandler",
                    configValidator.makeIntentFilter(ConnectivityManager.CONNECTIVITY_ACTION, null, null),
                    3, false);

            // The debug flag picks which variant is checked. Unlike the communication permission,
            // this one must be used but must not be declared: declaring it yields the removal
            // error, and not using it yields the error asking to keep it.
            final String readCommunication =
                    configValidator.debug ? "com.yandex.permission.AM_COMMUNICATION_DEBUG" : "com.yandex.permission.AM_COMMUNICATION";
            // The validator's communication permission must be both declared and used; each
            // missing part gets its own error.
            final String yandexMobileLibraryPermission = configValidator.getCommunicationPermission();
            if (!ConfigValidator.isPermissionDeclared(packageInfo, yandexMobileLibraryPermission)) {
                configValidator.reportError(String.format("AM verification error: Permission %s is not declared in manifest." +
                        " It is needed for %s", yandexMobileLibraryPermission, "secure communication between account providers for backup."));
            }
            if (!ConfigValidator.isPermissionUsed(packageInfo, yandexMobileLibraryPermission)) {
                configValidator.reportError(String.format("AM verification error: Permission %s is not used in manifest." +
                        " It is needed for %s", yandexMobileLibraryPermission, "secure communication between account providers for backup."));
            }

            if (ConfigValidator.isPermissionDeclared(packageInfo, readCommunication)) {
                configValidator.reportError(String.format("AM verification error: There is no need to declare %s." +
                        " Please remove DECLARATION(<permission> element) from manifest", readCommunication));
            }
            if (!ConfigValidator.isPermissionUsed(packageInfo, readCommunication)) {
                configValidator.reportError(String.format("AM verification error: You should still declare %s" +
                        " to be able to stop old AM.", readCommunication));
            }

            // Each listed permission is checked on its own, so two missing permissions give two
            // errors.
            for (String currentPermission : ConfigValidator.internetPermissions) {
                if (!ConfigValidator.isPermissionUsed(packageInfo, currentPermission)) {
                    configValidator.reportError(String.format("AM verification error: Permission %s is not used in manifest." +
                            " It is needed for %s", currentPermission, "internet communication to get tokens, authorize users etc."));
                }
            }

            // Same per-permission check, applied to the system-account permissions.
            for (String currentPermission : ConfigValidator.systemAccountPermissions) {
                if (!ConfigValidator.isPermissionUsed(packageInfo, currentPermission)) {
                    configValidator.reportError(String.format("AM verification error: Permission %s is not used in manifest." +
                            " It is needed for %s", currentPermission, "work with system account manager."));
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found ends the walk here; handleError receives the debug
            // flag together with the exception.
            ConfigValidator.handleError(configValidator.debug, "AM verification error: ", e);
        } catch (NullPointerException e) {
            // A NullPointerException raised anywhere in the walk also ends it and is routed the
            // same way.
            ConfigValidator.handleError(configValidator.debug, "AM verification error: ", e);
        }
    }
}
