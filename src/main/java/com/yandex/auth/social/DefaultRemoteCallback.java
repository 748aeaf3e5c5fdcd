/*
 * Binder-side receiver that answers incoming remote canAuthenticate and authenticate calls by
 * delegating to SocialAuthRegistry's local handlers.
 */
package com.yandex.auth.social;

import android.os.RemoteException;

final class DefaultRemoteCallback extends RemoteSocialAuthentication.Stub {
        	
	public boolean canAuthenticate(String socialCode) throws RemoteException {
		return SocialAuthRegistry.canAuthenticate(socialCode);
    }

	public void authenticate(String socialCode) throws RemoteException {
		SocialAuthRegistry.authenticate(socialCode);
    }
}
