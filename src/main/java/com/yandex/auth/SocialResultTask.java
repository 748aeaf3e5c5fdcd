/*
 * Runnable carrying a key and a RemoteSocialAuthentication; when run, it hands both to
 * SocialAuthRegistry.registerService, which defers registration to whichever thread runs it.
 */
package com.yandex.auth;

import com.yandex.auth.social.RemoteSocialAuthentication;
import com.yandex.auth.social.SocialAuthRegistry;

final class SocialResultTask implements Runnable {
    
    private String key;
    private RemoteSocialAuthentication result;
    
    SocialResultTask(String key, RemoteSocialAuthentication result) {
        this.key = key;
        this.result = result;
    }
    
    @Override
    public final void run() {
        SocialAuthRegistry.registerService(key, result);
    }
}
