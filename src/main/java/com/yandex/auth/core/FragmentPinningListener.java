/*
 * Shows the certificate pinning dialog on a support FragmentManager when a trust issue is
 * reported, holding that manager only weakly.
 */
package com.yandex.auth.core;

import android.support.v4.app.FragmentManager;

import com.yandex.sslpinning.core.PinningListener;
import com.yandex.sslpinning.core.TrustIssue;
import com.yandex.sslpinning.extended.PinningUiUtil;

import java.lang.ref.WeakReference;

public final class FragmentPinningListener implements PinningListener {
    /**
     * Weak so that the listener does not keep the fragment manager alive after its screen is gone.
     */
    private WeakReference<FragmentManager> managerRef;

    public FragmentPinningListener(FragmentManager fragmentManager) {
        this.managerRef = new WeakReference<FragmentManager>(fragmentManager);
    }

    @Override
    public final void onTrustIssue(TrustIssue issue) {
        FragmentManager fragmentManager = this.managerRef.get();
        // Once the manager has been collected, the issue is dropped without showing any dialog.
        if(fragmentManager != null) {
            PinningUiUtil.showSSLPinningDialogSupport(fragmentManager, issue);
        }

    }
}
