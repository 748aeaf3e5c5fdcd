/*
 * Runnable that, when run, passes the key and value captured at construction to
 * SocialAuthRegistry.notifySuccess.
 */
package com.yandex.auth;

import com.yandex.auth.social.SocialAuthRegistry;

final class AuthResultTask implements Runnable {
    
    private String key;
    private String value;
    
    AuthResultTask(String key, String value) {
        this.key = key;
        this.value = value;
    }

    
    @Override
    public final void run() {
        SocialAuthRegistry.notifySuccess(key, value);
    }

}
