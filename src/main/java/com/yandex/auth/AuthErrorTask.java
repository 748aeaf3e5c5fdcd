/*
 * Runnable that, when run, passes the key and value captured at construction to
 * SocialAuthRegistry.notifyFailure.
 */
package com.yandex.auth;

import com.yandex.auth.social.SocialAuthRegistry;

final class AuthErrorTask implements Runnable {
    
    private String key;
    private String value;

    
    AuthErrorTask(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        SocialAuthRegistry.notifyFailure(key, value);
    }
}
