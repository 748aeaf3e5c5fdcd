/*
 * Retries loading the social login providers for a SocialLoginPresenter each time a connectivity
 * broadcast arrives.
 */
package com.yandex.auth.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectivityReceiver extends BroadcastReceiver {
    private SocialLoginPresenter owner;

    ConnectivityReceiver(SocialLoginPresenter socialPresenter) {
        this.owner = socialPresenter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The presenter is removed and then added again, so it is listening before the providers
        // are requested once more.
        owner.socialHelper.listeners.remove(owner);
        owner.socialHelper.addListener(owner);
        owner.socialHelper.getProviders();
    }
}
