/*
 * Contract for one social-network login: report whether it can run, authenticate and report a
 * token or a failure reason to a listener, and give its short code, one of the listed constants.
 */
package com.yandex.auth;

import android.support.annotation.NonNull;

public interface SocialAuthentication {

    String CODE_VK = "vk";

    String CODE_OK = "ok";

    String CODE_MR = "mr";

    String CODE_FB = "fb";

    String CODE_TW = "tw";

    String CODE_GG = "gg";

    boolean canAuthenticate();

    void authenticate(AuthenticationListener listener);

    @NonNull
    String getCode();

    interface AuthenticationListener {

        void onSuccess(String token);

        void onFailure(String reason);
    }
}
