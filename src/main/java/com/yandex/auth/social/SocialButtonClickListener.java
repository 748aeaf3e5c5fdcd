/*
 * Starts a social login for a fixed provider login when a button is clicked, after reporting the
 * click to analytics. It always uses login mode, without binding and with a null yandex_token.
 */
package com.yandex.auth.social;

import android.view.View;

import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.base.ProgressFragment;

import java.lang.ref.WeakReference;

public final class SocialButtonClickListener implements View.OnClickListener {

    private SocialAuthFlow owner;
    /**
     * Weak, so the listener does not keep the fragment alive.
     */
    private WeakReference<ProgressFragment> activityRef;
    private String login;

    public SocialButtonClickListener(
            SocialAuthFlow owner, ProgressFragment activity, String login) {
        this.owner = owner;
        this.activityRef = new WeakReference<ProgressFragment>(activity);
        this.login = login;
    }

    @Override
    public final void onClick(View v) {
        AnalyticsReporter.socialAuthentication(login);

        ProgressFragment fragment = activityRef.get();
        // Once the fragment is collected, clicks are still reported to analytics but no login
        // starts.
        if (fragment != null) {
            this.owner.startAuth(this.login, null, false);
        }
    }
}
