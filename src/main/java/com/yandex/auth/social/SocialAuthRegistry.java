package com.yandex.auth.social;

import android.os.RemoteException;

import com.yandex.auth.SocialAuthentication;
import com.yandex.auth.SocialAuthenticationBundle;
import com.yandex.auth.util.AuthUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <h2>Registry for host of social authentications.</h2>
 * Maps an application package to its {@link RemoteSocialAuthentication} proxy and to the listener
 * waiting for the result of the authentication started for that package.
 */
public class SocialAuthRegistry {
    static {
        AuthUtils.getClassName(SocialAuthRegistry.class);
    }

    /**
     * Static maps with no locking; package name to proxy and to pending listener, one each per
     * package, newer entries replacing older.
     */
    private static Map<String, RemoteSocialAuthentication> services = new HashMap<String, RemoteSocialAuthentication>();
    private static Map<String, SocialAuthentication.AuthenticationListener> listeners = new HashMap<String, SocialAuthentication.AuthenticationListener>();

 

    private static RemoteSocialAuthentication.Stub defaultCallback = new DefaultRemoteCallback();

    public static void registerDefaultService(String packageName) {
        registerService(packageName, defaultCallback);
    }

    public static RemoteSocialAuthentication.Stub getDefaultCallback() {
        return defaultCallback;
    }

    public static void registerService(String targetPackage, RemoteSocialAuthentication socialAuthentication) {
        services.put(targetPackage, socialAuthentication);
    }

    private static RemoteSocialAuthentication getService(String packageName) {
        return services.get(packageName);
    }

    /** Forwards canAuthenticate to the service registered for the package */
    public static boolean canAuthenticateRemote(String packageName, String socialCode) {
    	// Unregistered package or a remote failure both report false.
    	boolean result = false;
        RemoteSocialAuthentication socialAuthentication = getService(packageName);
        if (socialAuthentication != null) {
            try {
                result = socialAuthentication.canAuthenticate(socialCode);
            } catch (RemoteException e) {
            }
        }
        return result;
    }

    /** Forwards authenticate to the service registered for the package and keeps the listener */
    public static void authenticateRemote(String packageName, String socialCode,
            SocialAuthentication.AuthenticationListener listener) {
        RemoteSocialAuthentication socialAuthentication = getService(packageName);
        if (socialAuthentication != null) {
            try {
                // Stored before the call so a result arriving during authenticate finds it; on
                // RemoteException the listener is removed and notified of failure.
                listeners.put(packageName, listener);
                socialAuthentication.authenticate(socialCode);
            } catch (RemoteException e) {
                notifyFailure(packageName, socialCode);
            }
        }
    }

    /** Call success to listener, registered for the package */
    public static void notifySuccess(String packageName, String socialCode) {
    	// The listener is removed as it is called, so each authentication notifies at most once.
    	SocialAuthentication.AuthenticationListener listener = removeListener(packageName);
        if (listener != null) {
            listener.onSuccess(socialCode);
        }
    }

    /** Call failed to listener, registered for the package */
    public static void notifyFailure(String packageName, String socialCode) {
    	SocialAuthentication.AuthenticationListener listener = removeListener(packageName);
        if (listener != null) {
            listener.onFailure(socialCode);
        }
    }

    /**
     * get listener by package name and remove it from collection.
     */
    private static SocialAuthentication.AuthenticationListener removeListener(String resolvedPackage) {
        return listeners.remove(resolvedPackage);
    }

    /*-------- local handlers called through the default remote callback -----------*/

    /** Inner method: <code>DefaultRemoteCallback.canAuthenticate</code> */
    protected static boolean canAuthenticate(String socialCode) {
        // Runs on the binder side for requests from another process; unknown codes cannot
        // authenticate.
        SocialAuthentication socialAuthentication = SocialAuthenticationBundle.getSocialAuthentication(socialCode);
        new StringBuilder("canAuthenticate authentication = ").append(socialAuthentication).append(", code = ")
                .append(socialCode);
        boolean result = socialAuthentication == null ? false : socialAuthentication.canAuthenticate();
        return result;
    }

    /**
     * Inner method: <code>DefaultRemoteCallback.authenticate</code>
     * The default listener gets notifies on success and failure to forward these callbacks to caller.
     * 
     * @see #defaultListener
     */
    protected static void authenticate(String socialCode) {
        SocialAuthentication socialAuthentication = SocialAuthenticationBundle
                .getSocialAuthentication(socialCode);
        if (socialAuthentication != null) {
            // Results go to the shared default listener rather than a caller's, which forwards
            // them to the remote service and the registry; unknown codes are dropped silently.
            socialAuthentication.authenticate(SocialAuthRegistry.defaultListener);
        }
    }

    private static SocialAuthentication.AuthenticationListener defaultListener = new DefaultAuthListener();

}
