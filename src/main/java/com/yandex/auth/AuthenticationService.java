/*
 * Hosts the account authenticator as an Android service. onCreate builds the Authenticator, starts
 * this service so it stays alive while no client is bound, and registers the package and
 * account-change receivers through ReceiverRegistrar. onBind chooses between the remote
 * social-callback binder and the authenticator's binder by the intent action. onDestroy
 * unregisters every receiver the registrar holds and empties its list.
 */
package com.yandex.auth;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.receivers.AccountChangedReceiver;
import com.yandex.auth.receivers.AuthenticationServiceReceiver;
import com.yandex.auth.receivers.PackageActionReceiver;
import com.yandex.auth.receivers.ReceiverRegistrar;
import com.yandex.auth.util.AuthUtils;

public class AuthenticationService extends Service {
    static {
        AuthUtils.getClassName(AuthenticationService.class);
    }

    private Authenticator authenticator;

    protected final Handler handler = new Handler();
    private ReceiverRegistrar receiverRegistry = new ReceiverRegistrar();

    @Override
    public void onCreate() {
        super.onCreate();

        new StringBuilder("package: ").append(getPackageName())
                .append("; uid: ").append(getAppUid());
        authenticator = new Authenticator(this);
        Intent intent = new Intent(this, getClass());
        new StringBuilder("Start startService() with intent: ").append(intent);
        // An explicitly started service keeps running after clients unbind, until it is stopped.
        startService(intent);

        receiverRegistry.register(this, new PackageActionReceiver());
        receiverRegistry.register(this, new AccountChangedReceiver());
    }

    private int getAppUid() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the running app's own package is not expected to fail, so the checked
            // exception becomes an AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the remote binder for the remote authentication service action,
     * otherwise the binder of the {@link Authenticator}.
     */
    @Override
    public IBinder onBind(Intent intent) {
        new StringBuilder("Start onBind() with intent: ").append(intent);
        return "com.yandex.accounts.RemoteAuthenticationService".equals(intent.getAction()) ?
                remoteBinder : authenticator.getIBinder();
    }

    @Override
    public void onDestroy() {
        ReceiverRegistrar registry = this.receiverRegistry;
        for (AuthenticationServiceReceiver receiver : registry.receivers) {
            unregisterReceiver(receiver);
        }
        registry.receivers.clear();
        new StringBuilder("Finish onDestroy() with package: ").append(getPackageName())
                .append("; uid: ").append(getAppUid());
        super.onDestroy();
    }

    /**
     * Set by the field initializers before onCreate runs, so onBind can return it for the remote
     * action.
     */
    private IRemoteAuthenticationService.Stub remoteBinder = new SocialCallbackBinder(this);
}
