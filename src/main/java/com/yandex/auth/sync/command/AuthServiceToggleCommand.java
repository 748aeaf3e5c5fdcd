/*
 * Enables or disables this app's AuthenticationService from two checks: whether this app is the
 * master provider, and whether it owns the authenticator for the system account type. If it is
 * master but not the owner, it enables and starts its own service and asks the owning package's
 * service to stop. If it is the owner but not master, it stops and disables its own service. When
 * both checks agree, nothing changes.
 */
package com.yandex.auth.sync.command;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.yandex.auth.AuthenticationService;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.sync.BootState;
import com.yandex.auth.util.AuthUtils;

public class AuthServiceToggleCommand extends AccountAwareCommand {

    private static final String TAG = AuthUtils.getClassName(AuthServiceToggleCommand.class);

    public AuthServiceToggleCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {
        AccountManagerFactory.resetInitialized();

        final boolean currentIsMaster = masterProvider.isCurrentPackage();
        final boolean currentIsSyncArea = accountProvider.isCurrentPackage();

        // Truth table: master and not owner enables; owner and not master disables; both or
        // neither does nothing.
        final boolean shouldEnable = currentIsMaster && !currentIsSyncArea;
        final boolean shouldDisable = !currentIsMaster && currentIsSyncArea;

        if (shouldEnable) {
            // mark that boot is in progress
            BootState.getInstance().bootInProgress = true;

            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP changes the component state without stopping this app's process.
            pm.setComponentEnabledSetting(
                    new ComponentName(context, AuthenticationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );

            Intent initIntent = new Intent();
            initIntent.setComponent(
                    new ComponentName(context, AuthenticationService.class)
            );

            context.startService(initIntent);

            // stop service in other package if any
            String packageName = context.getPackageName();
            String stopped = accountProvider.findPackageName();

            // The stop request goes only to another package that currently holds the
            // authenticator.
            if (stopped != null && !packageName.equals(stopped)) {
                // Null unless exactly one service in that package handles the action, in which
                // case no stop is sent.
                Intent stopIntent = accountProvider.createServiceIntent(
                        context,
                        "com.yandex.action.STOP_AUTH_SERVICE"
                );

                if (stopIntent != null) {
                    // startService throws SecurityException when this app may not start that
                    // service; it is swallowed so enabling still completes.
                    try {
                        context.startService(stopIntent);
                    } catch (SecurityException e) {
                        // ignored
                    }
                }
            }
        } else if (shouldDisable) {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(context, AuthenticationService.class);
            // The running service is stopped before its component is disabled.
            context.stopService(intent);
            pm.setComponentEnabledSetting(
                    new ComponentName(context, AuthenticationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
        }
    }
}
