/*
 * Base for sync commands that read data from another app's content provider. Each instance builds
 * finders for the authenticator package and for the master provider from the application context,
 * and resolveUri chooses which provider to read from.
 */
package com.yandex.auth.sync.command;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.sync.AuthenticatorPackageFinder;
import com.yandex.auth.sync.MasterProviderFinder;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

public abstract class AccountAwareCommand extends SyncCommand {

    private static final String TAG = AuthUtils.getClassName(AccountAwareCommand.class);

    public AccountAwareCommand(String name) {
        super(name);
    }

    /**
     * Field initializers run after super(name) in the order written, so context is assigned before
     * both finders below use it.
     */
    protected Context context = AppContext.getInstance();

    protected AuthenticatorPackageFinder accountProvider = new AuthenticatorPackageFinder(context);

    protected MasterProviderFinder masterProvider = new MasterProviderFinder(context);

    /**
     * Returns null when this app is itself the authenticator's package. Otherwise it prefers the
     * authenticator package's provider, and it stays null if that package exposes no usable
     * authority. Only when no authenticator is registered does it fall back to the master,
     * excluding this app when this app is the master, so it never resolves to its own provider.
     */
    protected final Uri resolveUri(@NonNull String what) {

        Uri resolved = null;

        // only when the current package is not the authenticator's package
        boolean oldAuthEnabled = !accountProvider.isCurrentPackage();

        if (oldAuthEnabled) {

            String pkg = accountProvider.getPackageForType(Authenticator.getCurrentAccountTypeInSystem());

            if (pkg != null) {
                // read from the authenticator package's provider
                resolved = accountProvider.getProviderUri(what);
            } else {
                if (masterProvider.isCurrentPackage()) {
                    resolved = masterProvider.getMasterExcludingSelfUri(what);
                } else {
                    resolved = masterProvider.getMasterUri(what);
                }
            }

            new StringBuilder("Found uri is: ").append(resolved);
        }

        return resolved;
    }

}
