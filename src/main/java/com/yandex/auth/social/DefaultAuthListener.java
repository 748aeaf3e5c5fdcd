/*
 * Receives the outcome of a local social authentication and passes it on twice. First it starts or
 * cancels the session on the remote service bound through RemoteAuthClient's singleton. Then it
 * notifies the listener that SocialAuthRegistry holds for the client's target package.
 */
package com.yandex.auth.social;

import android.os.RemoteException;
import android.util.Log;

import com.yandex.auth.IRemoteAuthenticationService;
import com.yandex.auth.SocialAuthentication;

final class DefaultAuthListener implements SocialAuthentication.AuthenticationListener {

	public void onSuccess(String socialCode) {
    	RemoteAuthClient auth = RemoteAuthClient.getInstance();
    	IRemoteAuthenticationService remoteService = auth.remoteService;
    	try {
    		// Without a binding, only a warning is logged. A RemoteException is swallowed, so the
    		// registry is notified in every case.
    		if (remoteService != null) {
    			remoteService.startSession(auth.targetPackage, socialCode);
    		} else {
    			Log.w(RemoteAuthClient.logTag, "Is not bound to remote service");
    		}
    	} catch (RemoteException e) {
    	}   	
		SocialAuthRegistry.notifySuccess(auth.targetPackage, socialCode);
    }

	public void onFailure(String socialCode) {
    	RemoteAuthClient auth = RemoteAuthClient.getInstance();
    	IRemoteAuthenticationService remoteService = auth.remoteService;
    	try {
    		if (remoteService != null) {
    			remoteService.cancelSession(auth.targetPackage, socialCode);
    		} else {
    			Log.w(RemoteAuthClient.logTag, "Is not bound to remote service");
    		}
    	} catch (RemoteException e) {
    	}
		
		SocialAuthRegistry.notifyFailure(auth.targetPackage, socialCode);
    }
}
