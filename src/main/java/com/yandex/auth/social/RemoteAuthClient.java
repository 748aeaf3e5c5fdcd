package com.yandex.auth.social;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.yandex.auth.AuthenticationService;
import com.yandex.auth.IRemoteAuthenticationService;
import com.yandex.auth.sync.AuthenticatorPackageFinder;
import com.yandex.auth.util.AuthUtils;

/**
 * Client that binds to the remote authentication service and forwards social authentication
 * results to it.
 *
 * @see IRemoteAuthenticationService
 */
public class RemoteAuthClient {
    
    /**
     * Holds the binding to the remote authentication service; fields are package-visible so
     * RemoteConnection and DefaultAuthListener can update or read them.
     */
    static final String logTag = AuthUtils.getClassName(RemoteAuthClient.class);
    String targetPackage;
    private ServiceConnection serviceConnection;    
    IRemoteAuthenticationService remoteService;    
    String remotePackage;

    // Singleton implementation
    /** Instance */
    private static volatile RemoteAuthClient instance;

    /** Lock */
    private static Object instanceLock = new Object();

    /**
     * 
     * Get a new or existing instance of an {@link RemoteAuthClient}
     * 
     * @return {@link RemoteAuthClient} new or existing instance
     */
    public static RemoteAuthClient getInstance() {
        // Double-checked locking; relies on the volatile instance field so a fully built object is
        // published.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new RemoteAuthClient();
                }
            }
        }
        return instance;
    }
    
    /**
     * Bind the service, that would perform actually social authentication.
     * @param context 
     * @param targetPackage the package, that would perform actual authentication
     * @return true if already bound to the resolved package, if no binding is needed or if
     *         binding was started, else - false
     */
    public boolean bindService(Context context, String targetPackage) {
        // The default callback is registered for the target package before binding, so requests
        // for that package are handled locally.
        SocialAuthRegistry.registerDefaultService(targetPackage);
        Intent intent = new AuthenticatorPackageFinder(context)
                .createServiceIntent(context, "com.yandex.accounts.RemoteAuthenticationService");
        // With no resolvable remote service, fall back to this app's own AuthenticationService;
        // that intent has no package, so getPackage returns null.
        if (intent == null) {
        	intent = new Intent("com.yandex.accounts.RemoteAuthenticationService");
            intent.setComponent(new ComponentName(context, AuthenticationService.class));
        }
        
        String resolvedServicePackage = intent.getPackage();
        // Already connected to the same package: reuse it. Connected elsewhere: unbind and clear
        // state before rebinding.
        if (this.remoteService != null) {
            if (this.remotePackage.equals(resolvedServicePackage)) {
                return true;
            } else {
                if (serviceConnection != null) {
                    context.unbindService(serviceConnection);
                    this.remoteService = null;
                    this.serviceConnection = null;
                    this.remotePackage = null;
                }
            }
        }

        this.targetPackage = targetPackage;
        boolean result;
        
        // No bind is needed when the service is local or lives in the target package itself.
        if ((resolvedServicePackage == null) || resolvedServicePackage.equals(targetPackage)) {
        	result = true;
        } else {
            result = false;
            try {
                this.serviceConnection = new RemoteConnection(this);
                // A SecurityException leaves result false and serviceConnection set but unbound.
                result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
            }
        }
        return result;
    }
    
    /**
     * Uses the component's package, falling back to targetPackage when it is missing.
     */
    protected final String resolvePackage(ComponentName component4) {
        return (component4 == null) || (component4.getPackageName() == null)
                ? targetPackage
                : component4.getPackageName();
    }
    
}
