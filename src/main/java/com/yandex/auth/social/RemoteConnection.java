/*
 * Service connection for RemoteAuthClient. On connect it stores the remote interface and the
 * resolved package in the owner, then registers the registry's default callback for the target
 * package. On disconnect it clears those fields only when the packages match.
 */
package com.yandex.auth.social;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.yandex.auth.IRemoteAuthenticationService;

/*package*/ final class RemoteConnection implements ServiceConnection {
    
    private RemoteAuthClient owner;

    RemoteConnection(RemoteAuthClient client) {
        this.owner = client;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        IRemoteAuthenticationService remoteService = IRemoteAuthenticationService.Stub.asInterface(service);
        // resolvePackage falls back to the owner's targetPackage when the component or its package
        // name is null.
        this.owner.remotePackage = this.owner.resolvePackage(componentName);
        new StringBuilder("connect to ").append(this.owner.remotePackage);
        try {
            // The service is stored before the callback call, so it stays set on the owner even if
            // setSocialCallback throws.
            owner.remoteService = remoteService;
            owner.remoteService.setSocialCallback(owner.targetPackage, SocialAuthRegistry.getDefaultCallback());
        } catch (RemoteException e) {
        }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        new StringBuilder("disconnect from ").append(componentName.getPackageName())
                .append(", remoteServicePackage = ").append(this.owner.remotePackage);
        String remotePackage = this.owner.resolvePackage(componentName);
        // A disconnect that resolves to a different package leaves the owner's current service and
        // package untouched.
        if (remotePackage.equals(this.owner.remotePackage)) {
            owner.remoteService = null;
            owner.remotePackage = null;
        }
    }
}
