/*
 * Closes its WebViewActivity on any matched redirect without setting a result, and offers a bundle
 * builder keyed like AuthHelper.createAccountBundle.
 */
package com.yandex.auth;

import android.os.Bundle;

import com.yandex.auth.util.UrlPattern;

public final class WebViewCloseCallback implements UrlPattern.UrlPatternCallback {

    /**
     * The literal keys equal AccountManager.KEY_AUTHTOKEN, KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE.
     */
    public static Bundle createAccountBundle(String name, String type, String authToken) {
        Bundle bundle = new Bundle();
        bundle.putString("authtoken", authToken);
        bundle.putString("authAccount", name);
        bundle.putString("accountType", type);
        return bundle;
    }

    WebViewCloseCallback(final WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRedirect(String str) {
        String tag = WebViewActivity.TAG;
        activity.finish();
    }

    private WebViewActivity activity;
}
