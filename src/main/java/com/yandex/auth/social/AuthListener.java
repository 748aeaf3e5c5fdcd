/*
 * Routes a provider token from remote social authentication by the flow's bindMode: binding to the
 * account, or native login. A failure becomes a login error that carries the message as its code.
 */
package com.yandex.auth.social;

import com.yandex.auth.SocialAuthentication;

final class AuthListener implements SocialAuthentication.AuthenticationListener {

    private SocialAuthFlow owner;

    AuthListener(SocialAuthFlow owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(String providerToken) {
        if (owner.bindMode) {
            owner.bindByToken(providerToken);
        } else {
            owner.startNativeAuth(providerToken);
        }
    }

    @Override
    public final void onFailure(String message) {
        owner.notifyError(message, null);
    }
}
