/*
 * Binder stub whose three remote calls each post a task to service.handler rather than touching
 * SocialAuthRegistry directly. The registry is therefore updated on that handler's thread:
 * setSocialCallback registers a service, startSession notifies success and cancelSession notifies
 * failure.
 */
package com.yandex.auth;

import android.os.RemoteException;

import com.yandex.auth.social.RemoteSocialAuthentication;

final class SocialCallbackBinder extends IRemoteAuthenticationService.Stub {
	
	private AuthenticationService service;
	
	SocialCallbackBinder(AuthenticationService service) {
		this.service = service;
	}
	
    @Override
    public final void setSocialCallback(
            final String socialCallbackId,
            final RemoteSocialAuthentication socialAuthentication)
                    throws RemoteException {
        service.handler.post(new SocialResultTask(socialCallbackId, socialAuthentication));
    }

    @Override
    public final void startSession(final String targetPackage, final String socialCallbackId) throws RemoteException {
        service.handler.post(new AuthResultTask(targetPackage, socialCallbackId));
    }

    @Override
    public final void cancelSession(final String targetPackage, final String socialCallbackId) throws RemoteException {
        // The task gets targetPackage as its key and socialCallbackId as its value, the same order
        // startSession uses.
        service.handler.post(new AuthErrorTask(targetPackage, socialCallbackId));
    }
}
