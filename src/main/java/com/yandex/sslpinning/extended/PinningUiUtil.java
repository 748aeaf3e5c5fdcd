/*
 * Shows and dismisses the pinning warning dialog for a TrustIssue. One pair of static methods
 * takes a support-library fragment manager and one pair takes the platform one. Both pairs use the
 * same fragment tag, so each dismiss call finds the dialog that its matching show call added.
 */
package com.yandex.sslpinning.extended;

import android.annotation.TargetApi;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.yandex.sslpinning.core.TrustIssue;

public class PinningUiUtil {
    /**
     * The tag is shared by all four methods; dismiss looks the dialog up by it, so it must match
     * the tag passed to show.
     */
    private static final String PINNING_DIALOG_TAG = "com.yandex.sslpinning.extended.pinning_dialog";

    public static void showSSLPinningDialogSupport(FragmentManager fm, TrustIssue issue) {
        FragmentTransaction ft = fm.beginTransaction();
        PinningWarningDialogSupport dialog = new PinningWarningDialogSupport();
        dialog.setIssue(issue);
        // show adds the fragment under the shared tag and commits the transaction it was given.
        dialog.show(ft, PINNING_DIALOG_TAG);
    }

    public static void dismissSSLPinningDialogSupport(FragmentManager fm) {
        // The cast assumes whatever sits under the tag is the support dialog; when nothing was
        // shown, the lookup gives null and dismiss is skipped.
        PinningWarningDialogSupport dialog = (PinningWarningDialogSupport) fm.findFragmentByTag(PINNING_DIALOG_TAG);
        if (dialog != null) {
            // dismissAllowingStateLoss still dismisses after the host has saved its state, where a
            // plain dismiss would throw.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * The annotation silences lint for the platform fragment calls but adds no runtime check, so
     * callers must keep to devices at this API level.
     */
    @TargetApi(12)
    public static void showSSLPinningDialog(android.app.FragmentManager fm, TrustIssue issue) {
        android.app.FragmentTransaction ft = fm.beginTransaction();
        PinningWarningDialog dialog = new PinningWarningDialog();
        dialog.setIssue(issue);
        dialog.show(ft, PINNING_DIALOG_TAG);
    }

    @TargetApi(12)
    public static void dismissSSLPinningDialog(android.app.FragmentManager fm) {
        PinningWarningDialog dialog = (PinningWarningDialog) fm.findFragmentByTag(PINNING_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
